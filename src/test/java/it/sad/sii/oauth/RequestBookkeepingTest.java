/*
 * Checks the request counting in SiiOAuthActivity through a StartActivity. newRequest opens an id,
 * each addRequest adds a sub-request, and each removeRequest takes one away, with first telling
 * whether it was the last. Errors are collected per id and shown in one dialog once all
 * sub-requests are done.
 */
package it.sad.sii.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.ui.StartActivity;
import it.sad.sii.oauth.SiiOAuthActivity.Request;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.HostRunner;

@RunWith(HostRunner.class)
public class RequestBookkeepingTest {

	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private String shown() {
		return ((TextView) Run.dialog(activity).getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aRequestEndsWhenItsLastSubRequestDoes() throws Exception {
		UUID id = activity.newRequest(Request.GET_TRIPS);
		activity.addRequest(id);
		activity.addRequest(id);
		// Two adds need two removes, and newRequest itself adds nothing to the count.
		assertFalse(activity.removeRequest(id).first);
		assertTrue(activity.removeRequest(id).first);
		assertFalse(activity.hasPendingRequests());
		try {
			// Once the request is finished its id is gone, so removing it again throws.
			activity.removeRequest(id);
			fail();
		} catch (SiiOAuthActivity.RequestNotFoundException expected) {
		}
	}

	@Test
	public void theFirstErrorOfASubRequestIsReportedWhenAllAreDone() throws Exception {
		UUID id = activity.newRequest(Request.GET_TRIPS);
		activity.addRequest(id);
		activity.addRequest(id);
		activity.onRequestError(id, "", "first", Request.GET_TRIPS);
		assertTrue(activity.hasPendingRequests());
		// The second error ends the request. The dialog keeps the first message, even though this
		// error names another request type.
		activity.onRequestError(id, "", "later", Request.GET_UPDATE_INFO);
		assertFalse(activity.hasPendingRequests());
		assertEquals(activity.getString(R.string.response_error, "first"), shown());
	}

	@Test
	public void anUnknownRequestIsReportedAsAnError() {
		activity.onRequestError(UUID.randomUUID(), "", "lost", Request.GET_TRIPS);
		// An unknown id is still shown, with an empty message.
		assertEquals(activity.getString(R.string.response_error, ""), shown());
	}
}
