package de.ixmevo;

import static org.junit.Assert.assertEquals;

import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LocaleConfig;
import de.ixmevo.misc.RecordStorage;
import java.net.ServerSocket;
import org.junit.Test;

public class StatusScreenTest {

	/**
	 * A load shows the status screen, whose Cancel stops it and returns (the home screen then shows its sections
	 * without the hot items, until "New hot items"); a load that fails shows the error's title
	 * and message from the texts, and OK returns; an HTTP error answer shows the server error.
	 */
	@Test
	public void loadCancelledAndErrorShown() throws Throwable {
		Phone.setUp();
		Phone.waitForText("Cameras under 50");
		// Kept so the proxy port can be put back once the two sockets below are closed.
		String port = System.getProperty("http.proxyPort");
		// No one accepts on this socket, so the request connects but never gets an answer, and the
		// status screen stays up long enough to press Cancel.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			Phone.press(Phone.DOWN, Phone.FIRE);
			Phone.waitForText(Strings.get("LOADING_MERCHLIST_MESSAGE"));
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(HotItemsScreen.class);

			new RecordStorage().deleteStore(); // no hot items kept
			Phone.menu(Strings.get("MENU_NEW_HOTITEMS"));
			Phone.waitForText(Strings.get("LOADING_HOTITEMS_MESSAGE"));
			Phone.press(Phone.RIGHT_SOFT); // Cancel: the home sections alone, not fetched again
			Phone.waitFor(HotItemsScreen.class);
			Phone.waitShown(LocaleConfig.homeSections[AppConfig.language][1][1]);
		}
		try (ServerSocket failing = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(failing.getLocalPort()));
			// Answers one request only, with HTTP 500; a second connection to this port would get
			// no answer.
			new Thread(() -> {
				try (java.net.Socket s = failing.accept()) {
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (java.io.IOException e) {
				}
			}).start();
			Phone.menu(Strings.get("MENU_NEW_HOTITEMS"));
			Phone.waitForText(Strings.get("106_MESSAGE"));
		}
		System.setProperty("http.proxyPort", port);
		Phone.press(Phone.RIGHT_SOFT); // OK: fetched again
		Phone.waitShown("Cameras under 50");

		// With the server stopped the load fails to connect, and the error's title is shown in
		// upper case.
		Phone.server.stop();
		Phone.waitForText("Cameras under 50");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText(Strings.get("102_TITLE").toUpperCase());
		Phone.waitForText(Strings.get("102_MESSAGE"));
		assertEquals(Strings.get("CMD_OK"), Phone.screen().labelR.getFullText());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);
	}
}
