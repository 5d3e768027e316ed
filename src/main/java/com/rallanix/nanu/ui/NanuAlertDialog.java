/*
 * Builds and shows an Android alert dialog in its constructor, so creating the object is what
 * displays the dialog. An OK button always calls the listener's onTapOk, and an optional Cancel
 * button calls onTapCancel. The constructors that take an Activity first check through the
 * activity manager whether the foreground task's top activity belongs to a fixed package prefix.
 * If it does not, they show a toast with the message instead of a dialog. A title of -1 means the
 * dialog has no title.
 */
package com.rallanix.nanu.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.rallanix.nanu.R;
import com.rallanix.nanu.utils.Utils;

import java.util.List;

public class NanuAlertDialog
{
    /**
     * Created inside each working constructor and used once, to create and show the dialog right
     * away.
     */
    private AlertDialog.Builder alertDialog;
    /**
     * May be null; each button handler checks for null before calling it, so a null listener just
     * lets the button dismiss the dialog.
     */
    private AlertDialogListener mAlertDialogListener;
    private Context mContext;
    private ActivityManager mActivityManager;

    public NanuAlertDialog(Context context, int title, int message, boolean isCancelable, boolean showNegative, AlertDialogListener alertDialogListener)
    {
        // This overload fetches the activity manager but never calls isAppShown, so it always
        // shows a dialog.
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mContext = context;
        mAlertDialogListener = alertDialogListener;
        alertDialog = new AlertDialog.Builder(mContext);

        // The value -1 means no title; any other value is taken as a string resource id.
        if (title != -1)
        {
            alertDialog.setTitle(title);
        }
        // The message is a resource id. It is resolved with getText, which returns a CharSequence,
        // so any styling in the resource is kept.
        alertDialog.setMessage(mContext.getText(message));

        if (showNegative)
        {
            alertDialog.setNegativeButton(mContext.getText(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mAlertDialogListener != null)
                    {
                        mAlertDialogListener.onTapCancel();
                    }
                }
            });
        }

        alertDialog.setPositiveButton(mContext.getText(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (mAlertDialogListener != null)
                {
                    mAlertDialogListener.onTapOk();
                }
            }
        });

        // With false, the back key cannot dismiss the dialog, so the user must tap a button.
        alertDialog.setCancelable(isCancelable);

        AlertDialog alert = alertDialog.create();
        alert.show();

    }
    public NanuAlertDialog(NanuActivity activity, int title, int message, boolean isCancelable, boolean showNegative, AlertDialogListener alertDialogListener)
    {
    }

    public NanuAlertDialog(Activity activity, int title, int message, boolean isCancelable, boolean showNegative, AlertDialogListener alertDialogListener)
    {
        mContext = activity;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // If the top activity does not match, the message is shown as a toast instead of a dialog.
        if (isAppShown())
        {
            mAlertDialogListener = alertDialogListener;
            alertDialog = new AlertDialog.Builder(mContext);

            if (title != -1)
            {
                alertDialog.setTitle(title);
            }
            alertDialog.setMessage(mContext.getText(message));

            if (showNegative)
            {
                alertDialog.setNegativeButton(mContext.getText(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mAlertDialogListener != null)
                        {
                            mAlertDialogListener.onTapCancel();
                        }
                    }
                });
            }

            alertDialog.setPositiveButton(mContext.getText(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mAlertDialogListener != null)
                    {
                        mAlertDialogListener.onTapOk();
                    }
                }
            });

            alertDialog.setCancelable(isCancelable);
            AlertDialog alert = alertDialog.create();
            // Any exception from show is caught and dropped, for example a window-token error on
            // an activity that is finishing. The constructor then returns normally with no dialog
            // shown.
            if (alert != null)
            {
                try
                {
                    alert.show();
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            Utils.toast(activity, message);
        }

    }

    /**
     * Same flow as the overload above, but it takes a literal message and caller-supplied button
     * labels instead of resource ids.
     */
    public NanuAlertDialog(Activity activity, int title, String message, boolean isCancelable, boolean showNegative, AlertDialogListener alertDialogListener, String positiveButtonLabel, String negativeButtonLabel)
    {
        mContext = activity;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (isAppShown())
        {
            mAlertDialogListener = alertDialogListener;
            alertDialog = new AlertDialog.Builder(mContext);

            if (title != -1)
            {
                alertDialog.setTitle(title);
            }
            alertDialog.setMessage(message);

            if (showNegative)
            {
                alertDialog.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mAlertDialogListener != null)
                        {
                            mAlertDialogListener.onTapCancel();
                        }
                    }
                });
            }

            alertDialog.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mAlertDialogListener != null)
                    {
                        mAlertDialogListener.onTapOk();
                    }
                }
            });

            alertDialog.setCancelable(isCancelable);

            AlertDialog alert = alertDialog.create();
            // Unlike the previous overload, show is not in a try block, so an exception here
            // reaches the caller.
            alert.show();
        }
        else
        {
            // The fallback toast shows the same message string.
            Utils.toast(activity, message);
        }

    }

    private boolean isAppShown()
    {
        // Asks for at most one task, the one most recently in front, and reads the class name of
        // its top activity.
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        // The check is a plain prefix match on the top activity's full class name against a fixed
        // package prefix.
        return (taskInfo.get(0).topActivity.getClassName().startsWith("com.bubblemotion.activity"));
    }

    /**
     * onTapOk comes from the positive button and onTapCancel from the negative one. Dismissing
     * with the back key calls neither method, because no cancel listener is set.
     */
    public interface AlertDialogListener
    {
        public void onTapOk();

        public void onTapCancel();
    }


}
