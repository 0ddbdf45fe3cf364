/*
 * Follows a reader through the live chat of section 10, opened from the options menu. It checks
 * the chat page's URL, the user-name sheet that the first tap on the message field brings up, the
 * name rule, a sent message as recorded by the feed server, and a failed send once that server is
 * stopped. The steps build on each other, since the name saved on the sheet is the one the sent
 * message carries.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.ChatFragment;
import com.calvabex.fragments.CreateChatUserBottomSheetDialogFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The live chat of a section with a chat configuration. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

    @Test
    public void chatAsksForAUserNameByItsRulesThenSendsTheMessage() throws Exception {
        ActivityController<SectionFrontActivity> controller = launchAndWaitForSections();
        SectionFrontActivity activity = controller.get();
        SectionSelectorFragment.loadSection(SectionHandler.getSection(10), activity);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // The menu item goes straight to onOptionsItemSelected, so no menu has to be inflated; the
        // chat fragment is then looked up by its tag CHAT_FRAGMENT.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CHAT_FRAGMENT") != null));
        ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("CHAT_FRAGMENT");
        WebView page = chat.requireView().findViewById(R.id.chatPage);
        // The page waits for the installation id, which is part of its address.
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The URL doubles as the assertion message, so a failure shows it. The id must be filled
        // in, not the text null.
        assertTrue(shadowOf(page).getLastLoadedUrl(),
                shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:8089/chat/display?id=")
                        && !shadowOf(page).getLastLoadedUrl().contains("id=null"));
        // The query ends with the pubId and categoryId parameters, and categoryId matches section
        // 10 opened above.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&pubId=7&categoryId=10"));

        EditText message = chat.requireView().findViewById(R.id.etMessage);
        long now = SystemClock.uptimeMillis();
        // With no chat user name saved yet, a single ACTION_UP touch on the message field is what
        // opens the name sheet.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The condition is already true, so this idles the main looper exactly once, letting the
        // sheet's fragment transaction run.
        waitFor(() -> true);
        CreateChatUserBottomSheetDialogFragment nameSheet = (CreateChatUserBottomSheetDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("CreateChatUserBottomSheetDialogFragment");
        assertNotNull(nameSheet);
        EditText name = nameSheet.requireView().findViewById(R.id.etUserName);
        // A name with a space and an exclamation mark is refused with a toast and nothing is
        // saved; the sheet stays open, so the same field is used for the next try.
        name.setText("bad name!");
        nameSheet.requireView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("This user name is not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals("", UserPrefs.getChatUserName());
        name.setText("reader_1");
        nameSheet.requireView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("reader_1", UserPrefs.getChatUserName());

        message.setText("Hello there");
        chat.requireView().findViewById(R.id.btnSend).performClick();
        // Polls until the feed server has recorded a POST, since the send does not finish within
        // the click.
        assertTrue(waitFor(() -> !mServer.getReceivedPosts().isEmpty()));
        String sent = mServer.getReceivedPosts().get(0);
        // The path starts with the pubId and the category and must contain no null segment. The
        // body is JSON with the saved user name and the message text.
        assertTrue(sent, sent.startsWith("/chat/send/7/10/"));
        assertTrue(sent, sent.endsWith("{\"user\":\"reader_1\",\"message\":\"Hello there\"}") && !sent.contains("/null"));
        // A successful send clears the message field.
        assertFalse(message.getText().length() > 0);

        // A message the server can't take is given back, with the error.
        mServer.stop();
        message.setText("Anyone there?");
        chat.requireView().findViewById(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> message.getError() != null));
        assertEquals("Message not sent. Please try again.", message.getError().toString());
        assertEquals("Anyone there?", message.getText().toString());
    }
}
