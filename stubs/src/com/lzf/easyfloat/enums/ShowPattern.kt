// Stand-in for EasyFloat (com.lzf.easyfloat): when a float window shows (here: always, over all apps).
package com.lzf.easyfloat.enums

enum class ShowPattern { ALL_TIME }
