/*
 * Runs execute on a new background thread and keeps any exception it throws in error. It then
 * posts afterExecute to the given activity's UI thread with the result, which is null when execute
 * threw. Callers read getError inside afterExecute to tell a failure apart from an empty result.
 */
package com.fenlevan.perkins.utils;

import android.app.Activity;

public abstract class AsynchronousTask<Param, Return> {

    private Exception error;

    public abstract Return execute(Param... params) throws Exception;

    public abstract void afterExecute(Return result);

    public void run(final Activity activity, final Param... params) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Return result = null;
                try {
                    result = execute(params);
                } catch (Exception e) {
                    error = e;
                }
                final Return finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterExecute(finalResult);
                    }
                });
            }
        };
        new Thread(run).start();
    }

    public Exception getError() {
        return error;
    }

}
