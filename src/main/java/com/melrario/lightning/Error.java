/*
 * Pairs an ErrorCode with a readable description, filled once in the constructor. The description
 * comes from Android string resources, except INVALID_VERSION, which uses a fixed English message.
 */
package com.melrario.lightning;

import android.content.Context;

public class Error
{
    public enum ErrorCode
    {
        NONE,
        INVALID_LICENSE,
        NETWORK_ERROR,
        INVALID_VERSION
    }

    private Context context;
    private ErrorCode errorCode = ErrorCode.NONE;
    private String description = "";

    public Error(Context context_, ErrorCode errorCode_)
    {
        context = context_;
        setDescription(errorCode_);
    }

    private void setDescription(ErrorCode errorCode_)
    {
        try
        {
            // Assigned before the lookup so the code is kept even if getString throws; a failure
            // leaves description as the empty string.
            errorCode = errorCode_;
            switch (errorCode_)
            {
                case NONE:description = context.getString(R.string.error_none);break;
                case INVALID_LICENSE:description = context.getString(R.string.error_invalid_license);break;
                case NETWORK_ERROR: description = context.getString(R.string.error_network_error);break;
                case INVALID_VERSION: description = "An upgrade to a newer version is required"; break;
            }
        }
        catch(Exception e){e.printStackTrace();}
    }

    public String getDescription()
    {
        return description;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
