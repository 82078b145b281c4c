package com.example.android.trivialdrivesample.util;

/**
 * @Description Represents the result of an in-app billing operation.
 *              A result is composed of a response code (an integer) and possibly a
 *              message (String). You can get those by calling
 *              {@link #getResponse()} and {@link #getMessage()}, respectively.
 */
public class IabResult
{
    int mResponse;
    String mMessage;

    /**
     * Getter of mResponse.
     *
     * @return int
     */
    public int getResponse()
    {
        return mResponse;
    }

    /**
     * Getter of mMessage.
     *
     * @return String
     */
    public String getMessage()
    {
        return mMessage;
    }

    /**
     * Constructor.
     */
    public IabResult(int response, String message)
    {
        mResponse = response;
        // A null or blank message is replaced by IabHelper's description of the response code, so
        // callers get readable text even when none was given.
        if (message == null || message.trim().length() == 0)
        {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else
        {
            mMessage = message;
        }
    }

    /**
     * Whether the msg is success.
     *
     * @return whether the msg is success
     */
    public boolean isSuccess()
    {
        // Only response code 0 counts as success. Every other value, including negative ones, is a
        // failure.
        return mResponse == 0;
    }

    /**
     * Whether the msg is failure.
     *
     * @return whether the msg is failure
     */
    public boolean isFailure()
    {
        return !isSuccess();
    }

    /**
     * Convert to string.
     *
     * @return string
     */
    @Override
    public String toString()
    {
        return "IabResult: " + getMessage();
    }
}
