// Stand-in for EasyFloat (com.lzf.easyfloat): where a float window settles after a drag
// (DEFAULT: where it was dropped; RESULT_HORIZONTAL: the nearer side edge).
package com.lzf.easyfloat.enums

enum class SidePattern { DEFAULT, RESULT_HORIZONTAL }
