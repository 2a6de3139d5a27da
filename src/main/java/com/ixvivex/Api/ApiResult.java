/*
 * Wraps one server reply of the form status/message/errors/result, parsing it once in the
 * constructor into an error flag, a user-facing message and either a result object or a result
 * array. Status 200 clears the error flag; status 400 joins the localized texts of the numeric
 * error codes; any other status takes the server's message; a reply without a status keeps the
 * error flag and uses the whole JSON text as the message. The typed getters read fields from the
 * parsed result or from any given object and return an empty string or zero instead of throwing.
 * The show methods display the message only when the flag is set.
 */
package com.ixvivex.Api;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.ixvivex.ApplicationMemster;
import com.ixvivex.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Формат ответа:
 * {"status":, "message":, "errors":{"code": "message"}, "result":}
 **/
public class ApiResult {

    /**
     * These must stay compile-time constants, since the constructor uses them as switch case
     * labels.
     */
    private final int CODE_OK = 200;
    private final int CODE_ERRORS = 400;

    private final String FIELD_STATUS = "status";
    private final String FIELD_ERRORS = "errors";
    private final String FIELD_MESSAGE = "message";
    private final String FIELD_RESULT = "result";

    /**
     * Starts as true, so a null reply, a missing status, a parse failure or any status other than
     * 200 all leave the result marked as an error.
     */
    private boolean mIsError = true;
    private String mMessage;
    /**
     * At most one of these two is set: an object result goes here, and anything else is tried as
     * an array. A result that is neither leaves both null, because that exception is swallowed.
     */
    private JSONObject mJSONResult;
    private JSONArray mJSONResultArray;
    /**
     * Maps numeric server error codes to localized texts; it is filled before parsing.
     */
    private Map<Integer, String> mErrors;

    /**
     * Starting from an empty message means the first error text of a 400 reply gets no leading
     * newline.
     */
    public ApiResult (JSONObject param) { this(param, ""); }
    public ApiResult (JSONObject param, String errorMessage) {
        mMessage = errorMessage;
        mErrors = new HashMap<>();
        // Must run before parsing, because the 400 branch looks each code up in mErrors.
        initErrors();
        if (param != null) {
            try {
                if (param.has(FIELD_RESULT)) {
                    try {
                        if (param.get(FIELD_RESULT) instanceof JSONObject)
                            mJSONResult = param.getJSONObject(FIELD_RESULT);
                        else
                            mJSONResultArray = param.getJSONArray(FIELD_RESULT);
                    } catch(Exception e) {
                    }
                }
                if (param.has(FIELD_STATUS)) {
                    switch (param.getInt(FIELD_STATUS)) {
                        case CODE_OK:
                            mIsError = false;
                            break;
                        case CODE_ERRORS:
                            // A missing "errors" object or a non-numeric key makes this branch
                            // throw; the outer catch then uses the exception text as the message.
                            JSONObject errorsList = param.getJSONObject(FIELD_ERRORS);
                            Iterator<String> iterator = errorsList.keys();
                            while (iterator.hasNext()) {
                                String mes = mErrors.get(new Integer(iterator.next()) );
                                // A code that has no entry in the map gets the generic error text.
                                if (mes == null)
                                    mes = ApplicationMemster.getContext().getString(R.string.error_default);
                                // Only 13191 maps to an empty text. Reaching it ends the loop:
                                // texts added before it are kept, and codes after it are not
                                // added.
                                if (mes.isEmpty())
                                    break;
                                // Example: with an empty starting message, codes 10151 and 10152
                                // give "<text of 10151>\n<text of 10152>".
                                if (!mMessage.equals(""))
                                    mMessage += "\n";
                                mMessage += mes;
                            }
                            break;
                        default:
                            // If "message" is missing, getString throws here and the message
                            // becomes the exception text.
                            mMessage = param.getString(FIELD_MESSAGE);
                    }
                } else
                    mMessage = param.toString();
            }  catch ( Exception e) {
                mMessage = e.getMessage();
            }
        }
    }

    private void initErrors () {
        Context context = ApplicationMemster.getContext();
        mErrors.put(10151, context.getString(R.string.error_10151));
        mErrors.put(10152, context.getString(R.string.error_10152));
        mErrors.put(10171, context.getString(R.string.error_10171));
        mErrors.put(10172, context.getString(R.string.error_10172));
        mErrors.put(10173, context.getString(R.string.error_10173));
        mErrors.put(10174, context.getString(R.string.error_10174));
        mErrors.put(10101, context.getString(R.string.error_10101));
        mErrors.put(10111, context.getString(R.string.error_10111));

        mErrors.put(10141, context.getString(R.string.error_10141));
        mErrors.put(10142, context.getString(R.string.error_10142));
        mErrors.put(10143, context.getString(R.string.error_10143));
        mErrors.put(13141, context.getString(R.string.error_13141));
        mErrors.put(13163, context.getString(R.string.error_13163));
        mErrors.put(13181, context.getString(R.string.error_13181));
        // An empty text stops the 400 loop instead of adding a line.
        mErrors.put(13191, "");
        mErrors.put(13362, context.getString(R.string.error_13362));
    }

    public JSONObject getJSONResult () { return mJSONResult; }
    public JSONArray getJSONResultArray () { return mJSONResultArray; }
    public boolean isError () { return mIsError; }
    public String getMessage() { return mMessage; }

    /**
     * Returns "" for a missing field, a null object or a failed read, so callers cannot tell a
     * missing field from an empty one.
     */
    public String getString(JSONObject param, String name) {
        try {
            if (param.has(name))
                return param.getString(name);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //Получение параметра из JSONResult
    public String getString(String oldValue, String param) {
        // Example: with oldValue "Ann" and the field absent or "", this returns "Ann".
        String value = getString(mJSONResult, param);
        return value.equals("") ? oldValue : value;
    }
    //Получение параметра из JSONResult
    public String getString(String name) {
        return getString(mJSONResult, name);
    }
    //Получение параметра из другого объекта; при пустом значении берётся запасное поле.
    public String getString(JSONObject param, String name, String nameDefault) {
        String value = getString(param, name);
        // Example: if "NICK" is empty and nameDefault is "LOGIN", this returns LOGIN's value, or
        // "" if that is missing as well.
        return value.equals("") ? getString(param, nameDefault) : value;
    }

    public int getInt(String name) {
        return getInt(mJSONResult, name);
    }
    /**
     * The fallback of 0 cannot be told apart from a real zero in the data.
     */
    public int getInt(JSONObject param, String name) {
        try {
            if (param.has(name))
                return param.getInt(name);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public double getDouble(JSONObject param, String name) {
        try {
            if (param.has(name))
                return param.getDouble(name);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    public double getDouble(String name) {
        return getDouble(mJSONResult, name);
    }

    public interface ApiJsonArrayListener {
        void onGetValue (JSONObject param);
    }
    /**
     * Passes the elements to the listener in order. A null array or the first element that is not
     * an object ends the loop through the caught exception; elements already passed stay handled.
     */
    public void getValueFromArray(JSONArray array, @NonNull ApiJsonArrayListener listener) {
        JSONObject item;
        try {
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                listener.onGetValue(item);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Общий обработчик ответа сервера.
     **/
    public interface ApiResultListener {
        void onResult (ApiResult result);
    }

    /**
     * Returns true only when a dialog was shown, so callers can stop handling an error reply; it
     * returns false for a successful reply.
     */
    public boolean showErrorAlertDialog (Context context) {
        boolean result = false;
        if (mIsError) {
            new AlertDialog.Builder(context).setMessage(mMessage).show();
            result = true;
        }
        return result;
    }
    public boolean showErrorToast (Context context) {
        boolean result = false;
        if (mIsError) {
            Toast.makeText(context, mMessage, Toast.LENGTH_SHORT).show();
            result = true;
        }
        return result;
    }
}
