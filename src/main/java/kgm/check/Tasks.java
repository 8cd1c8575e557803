/*
 * Base AsyncTask that shows a non-cancellable horizontal progress dialog while it runs and keeps
 * the screen on, then on completion dismisses it and, on a false result, shows the stored error
 * message in an alert. Work in doInBackground reports through progress and fails through err,
 * which records the message that onPostExecute later displays.
 */
package kgm.check;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

public class Tasks extends AsyncTask<String, Integer, Boolean>
{
    protected String _mMsg;
    protected Context _mCtx;
    protected ProgressDialog _MDlg;
    protected String _mErr = "";
    protected int _mProgress;

    public Tasks(Context ctx)
    {
        this(ctx, R.string.msg_running);
    }

    public Tasks(Context ctx, int resid)
    {
        this(ctx, (String) ctx.getText(resid));
    }

    public Tasks(Context ctx, String msg)
    {
        super();
        _mCtx = ctx;
        _mMsg = msg;
        // Starting at -1 means a first progress call with 0 is still published.
        _mProgress = -1;
    }

    @Override
    protected void onPreExecute()
    {
        _MDlg = new ProgressDialog(_mCtx);
        _MDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _MDlg.setTitle(_mMsg);
        _MDlg.setCancelable(false);
        _MDlg.setProgress(0);
        _MDlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _MDlg.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        _MDlg.setProgress(progress[0]);
    }

    protected Boolean err(String err)
    {
        this._mErr = err;
        // Returns false so a background method can end with return err(...), which makes
        // onPostExecute show the message.
        return false;
    }

    protected Boolean err(int resid)
    {
        return err((String) _mCtx.getText(resid));
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        progress(100);
        return true;
    }

    protected void progress(int progress)
    {
        // Repeated values are dropped to avoid redundant dialog updates.
        if (_mProgress == progress)
            return;
        _mProgress = progress;
        publishProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        _MDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _MDlg.dismiss();
        if (!result)
        {
            AlertDialog.Builder bld = new AlertDialog.Builder(_mCtx);
            bld.setMessage(_mErr);
            bld.setPositiveButton(R.string.close, null);
            bld.show();
        }
    }
}
