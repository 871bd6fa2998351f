/*
 * Checks the circle tab's list and the circle search against circles made through the API. One
 * owner creates two open circles, Alpha and Beta. A second user joins only Beta, and the tab must
 * list both circles. Beta's row must show two members and the joined mark, which Alpha's row
 * lacks. Search must find Alpha by a lower-case name, leave Beta out, and drop Alpha for a name no
 * circle has.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** The circle tab's list and the circle search, filled from the circles the stand-in holds. */
@RunWith(AppTestRunner.class)
public class CircleListTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Test
    public void circleTabListsCirclesAndSearchFindsByName() throws Exception {
        fresh();
        long n = System.nanoTime();
        String owner = "lo" + n + "@mail.example";
        // The owner's bean is not kept, because after the member registers no later step signs the
        // owner back in.
        register(owner);
        tradeRecord(owner);
        circle("Alpha Hall " + n, false, 0);
        String beta = circle("Beta Hall " + n, false, 0);
        // Registering signs this second user in, so the join below and the whole tab check act as
        // the member.
        register("lm" + n + "@mail.example");
        join(beta);

        MainActivity main = circleTab();
        waitFor("the circles", () -> visibleTexts(tabView(main)).contains("Beta Hall " + n));
        List<String> shown = visibleTexts(tabView(main));
        assertTrue(shown.toString(), shown.contains("Alpha Hall " + n) && shown.contains("Beta Hall " + n));
        // Beta has its owner and the new member; the new member is in Beta only.
        View betaRow = row(tabView(main), "Beta Hall " + n);
        // "2 members" counts the owner and the one member who joined Beta.
        assertTrue(visibleTexts(betaRow).toString(), visibleTexts(betaRow).contains("2 members"));
        assertTrue(visibleTexts(betaRow).contains(main.getString(R.string.joined)));
        assertFalse(visibleTexts(row(tabView(main), "Alpha Hall " + n)).contains(main.getString(R.string.joined)));

        click(tabView(main).findViewById(R.id.tv_search));
        CircleSearchActivity search = next(main);
        ((EditText) search.findViewById(R.id.edt_search)).setText("alpha hall " + n);
        click(search.findViewById(R.id.tv_search));
        // The query was typed in lower case, so finding "Alpha Hall" shows the search does not
        // depend on case.
        waitFor("results", () -> visibleTexts(search.findViewById(R.id.rl_search)).contains("Alpha Hall " + n));
        assertFalse(visibleTexts(search.findViewById(R.id.rl_search)).contains("Beta Hall " + n));
        // A name no circle has finds none.
        ((EditText) search.findViewById(R.id.edt_search)).setText("no such hall " + n);
        click(search.findViewById(R.id.tv_search));
        // This waits instead of asserting at once, giving the results time to drop the Alpha row
        // left from the first search.
        waitFor("no results", () -> !visibleTexts(search.findViewById(R.id.rl_search)).contains("Alpha Hall " + n));
    }
}
