/*
 * Builds ApiResult directly from literal JSON answers, with no network, and checks how it tells
 * results from errors. A status of 200 with a result object or array is a result; a status of 400
 * and a missing status are errors; an error code without its own text falls back to the default
 * message.
 */
package com.ixvivex.Api;

import com.ixvivex.ApplicationMemster;
import com.ixvivex.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules ApiResult rests on, given answers as ApiClient hands them over (the parsed body, or
 * null and the failure text).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResultTest {

    @Test
    public void status200WithAnObjectIsAResult() throws Exception {
        ApiResult result = new ApiResult(new JSONObject("{\"status\":200,\"result\":{\"user_id\":\"5\"}}"));
        assertFalse(result.isError());
        assertEquals("5", result.getString("user_id"));
        // Only one of the two result getters is filled: an object result leaves the array getter
        // null, and the next test checks the reverse.
        assertNull(result.getJSONResultArray());
    }

    @Test
    public void status200WithAnArrayIsAResult() throws Exception {
        ApiResult result = new ApiResult(new JSONObject("{\"status\":200,\"result\":[{\"ID\":\"1\"},{\"ID\":\"2\"}]}"));
        assertFalse(result.isError());
        assertEquals(2, result.getJSONResultArray().length());
        assertNull(result.getJSONResult());
    }

    @Test
    public void anUnknownCodeShowsTheDefaultText() throws Exception {
        ApiResult result = new ApiResult(new JSONObject("{\"status\":400,\"errors\":{\"99999\":\"x\"}}"));
        assertTrue(result.isError());
        // Code 99999 has no text of its own, so the message is the default error string.
        assertEquals(ApplicationMemster.getContext().getString(R.string.error_default), result.getMessage());
    }

    @Test
    public void anAnswerWithoutStatusIsAnError() throws Exception {
        assertTrue(new ApiResult(new JSONObject("{\"result\":{}}")).isError());
        // Covers both shapes of failure: a parsed body lacking status, and a null body with the
        // connection's failure text.
        assertTrue(new ApiResult(null, "Connection refused").isError());
    }
}
