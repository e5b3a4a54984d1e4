/*
 * Opens ShareHelpActivity on its own and checks that the header starts with the sharing overview
 * and that the expandable list holds four groups, the second being the add-a-friend question with
 * its answer as the first child.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareHelpActivityTest {
    @Test
    public void listsTheHelpQuestionsWithTheirAnswersUnderTheOverview() {
        ShareHelpActivity activity = Robolectric.buildActivity(ShareHelpActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.share_help_list);
        assertTrue(((TextView) activity.findViewById(R.id.header_text)).getText().toString().startsWith("Sharing"));
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals("How do I add a friend?", list.getExpandableListAdapter().getGroup(1));
        // The child is compared by its text through toString, since the adapter returns children
        // as Object.
        assertTrue(list.getExpandableListAdapter().getChild(1, 0).toString().startsWith("Tap Add friend"));
    }
}
