/*
 * Drives the main menu by item position on a main screen built through Shell. pick runs
 * AppStartupTask with argument 4 and expects the latest dialog to be the menu list, then clicks
 * one entry. Each test reads the outcome from the shadow WebView (last loaded URL, reload count,
 * cleared cache or history), from CookieManager, or from the next intent the activity started.
 */
package com.obbevel.mobile;

import static com.obbevel.mobile.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;

import app.shell.AppStartupTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: the main menu's entries and the help chat. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Each call builds a fresh task and runs it synchronously, so the menu dialog is the latest
     * one when the click is made; idle then runs whatever the click posted.
     */
    private static void pick(MainActivity activity, int item) {
        new AppStartupTask(activity, 4).run();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void menuEntriesOpenTheirPagesReloadAndLeaveForTheBrowser() {
        MainActivity activity = mainScreen();
        // Positions 0, 2 and 11 each load a fixed page; position 0 also adds kind=professional to
        // the registration view.
        pick(activity, 0);
        assertEquals("https://artisano.example/artisano/?view=register&kind=professional", web(activity).getLastLoadedUrl());
        pick(activity, 2);
        assertEquals("https://artisano.example/artisano/?view=plans", web(activity).getLastLoadedUrl());
        pick(activity, 11);
        assertEquals("https://artisano.example/artisano/?view=training", web(activity).getLastLoadedUrl());
        // Position 5 reloads the current page instead of loading a URL, so only the reload counter
        // changes.
        pick(activity, 5);
        assertEquals(1, web(activity).getReloadInvocations());
        // Position 6 sends the page loaded last (training, from position 11) to an outside
        // activity.
        pick(activity, 6);
        assertEquals("https://artisano.example/artisano/?view=training", started(activity).getDataString());

        // Position 10 opens a dialog titled with the app name and version; its neutral button
        // starts an activity for the install page.
        pick(activity, 10);
        assertEquals("Artisano 1.3.0", shadowOf(dialog()).getTitle());
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://artisano.example/artisano/?view=install", started(activity).getDataString());
    }

    @Test
    public void clearDataRemovesCookiesStorageCacheAndHistoryThenGoesHome() {
        MainActivity activity = mainScreen();
        // The cookie is set first, so the null read after confirming shows that cookies were
        // removed, not merely absent.
        CookieManager.getInstance().setCookie("https://artisano.example/", "session=1");
        pick(activity, 8);
        // The entry asks for confirmation first; only the positive button runs the clearing.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie("https://artisano.example/"));
        assertTrue(web(activity).wasClearCacheCalled());
        assertTrue(web(activity).wasClearHistoryCalled());
        assertEquals("https://artisano.example/artisano/?view=home", web(activity).getLastLoadedUrl());
    }

    @Test
    public void helpChatOpensTheChosenContactsWhatsAppLink() {
        MainActivity activity = mainScreen();
        // Position 4 lists help contacts; the second entry's label is checked and then that entry
        // is clicked.
        pick(activity, 4);
        assertEquals("Moussa · assistant WhatsApp", shadowOf(dialog()).getItems()[1].toString());
        shadowOf(dialog()).clickOnItem(1);
        Intent chat = started(activity);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat intent is a VIEW on the wa.me host whose prefilled text query names the chosen
        // contact.
        assertEquals("wa.me", chat.getData().getHost());
        assertTrue(chat.getData().getQueryParameter("text").contains("parler avec Moussa"));
    }
}
