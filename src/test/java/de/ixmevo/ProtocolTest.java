package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.HttpRequest;
import org.junit.Test;

public class ProtocolTest {

	private static HttpRequest send(String request) throws Throwable {
		HttpRequest r = new HttpRequest(AppConfig.baseUrl + request, true);
		r.open();
		return r;
	}

	/**
	 * An encrypted request reaches the server and its answer's fields come back without the status; a
	 * non-zero status gives no fields and is kept as the error code.
	 */
	@Test
	public void answersAndErrorCodes() throws Throwable {
		Phone.start();
		HttpRequest r = send("startup.do?partnerid=212&platform=-23014&distributionid=1&language=en-gb&bandwidth=1");
		String[] values = r.readResponse();
		assertEquals(0, r.getErrorCode());
		assertTrue(values.length >= 2);
		assertTrue(values[0].length() > 0);

		r = send("register.do?pin=1234&appid=" + values[0] + "&username=alice&password=wrong");
		assertNull(r.readResponse());
		assertEquals(-107, r.getErrorCode());
	}
}
