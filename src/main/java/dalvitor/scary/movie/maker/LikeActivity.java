/*
 * Posts a like to the og.likes Graph endpoint through the Facebook SDK, asks for publish
 * permission when the post is refused, and on success records the like in shared preferences
 * before calling the subclass hook. requestLike opens the active session, and its status callback
 * schedules one or more POST attempts on a Handler. Each response then decides whether to request
 * permission, finish, or report an error. Two flags shared by these callbacks steer the flow:
 * pendingPublishReauthorization marks an outstanding permission request, and requestIdle makes
 * status callbacks be ignored while a retry burst runs. The pending flag is kept across recreation
 * through the saved instance state.
 */
package dalvitor.scary.movie.maker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base for screens that post a Facebook like. Subclasses override onLikeRecorded to react
 * once the like is recorded.
 */
public abstract class LikeActivity extends BaseMusicActivity {
    /**
     * The only permission checked before a like is posted; it is compared with the session's
     * granted list in hasAllPermissions.
     */
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    /**
     * Set when publish permission is requested after error 200. Cleared when the updated token
     * arrives or when the session is not open.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * False while a retry burst is scheduled, so new status callbacks are ignored. A final
     * response, or the closing check, sets it back to true.
     */
    private boolean requestIdle = true;
    private Handler handler = new Handler();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the session and clears its token, so the next like starts with a fresh
            // login.
            logoutSession();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches the session, so a cancelled login or permission request ends there.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void logoutSession() {
        Session session = Session.getActiveSession();

        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    protected void markUserLiked(){
        // Writes key user_liked_app in the "preferences" file; commit writes synchronously before
        // returning.
        SharedPreferences sp = this.getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("user_liked_app", true);
        editor.commit();
    }

    /**
     * True only when every required permission is in the granted list; an empty required list
     * yields true.
     */
    private boolean hasAllPermissions(Collection<String> requiredPermissions, Collection<String> grantedPermissions) {
        for (String permission : requiredPermissions) {
            if (!grantedPermissions.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    protected void requestLike() {
        // Without connectivity the login is never started and the user only sees a toast.
        if (!isOnline()) {
            Toast.makeText(this, "You must have Internet Access to use this application", Toast.LENGTH_SHORT).show();
            return;
        }

        // start Facebook Login
        Session.openActiveSession(this, true, new Session.StatusCallback() {

            @Override
            public void call(final Session session, SessionState state, Exception exception) {

                if(!requestIdle) return;

                if (session.isOpened()) {
                    // Example: a plain open schedules one attempt at 0 ms. After a permission
                    // request, when the state is OPENED_TOKEN_UPDATED, there are five attempts, at
                    // 0, 500, 1000, 2500 and 5000 ms, and requestIdle is set to false until one of
                    // them ends the burst.
                    List<Integer> timeouts = new ArrayList<Integer>();
                    timeouts.add(0);
                    if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                        pendingPublishReauthorization = false;
                        requestIdle = false;
                        timeouts.add(500);
                        timeouts.add(1000);
                        timeouts.add(2500);
                        timeouts.add(5000);
                    }

                    for (int timeout : timeouts) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // post the like to the /me/og.likes API
                                Bundle params = new Bundle();
                                // The token is passed as a parameter as well as through the
                                // session given to the Request.
                                params.putString("access_token", session.getAccessToken());
                                params.putString("object", "http://app-site.example/");
                                Request request = new Request(session, "/me/og.likes", params, HttpMethod.POST,
                                        new Request.Callback() {

                                            @Override
                                            public void onCompleted(Response response) {
                                                FacebookRequestError error = response.getError();

                                                if (error != null) {
                                                    int errorCode = error.getErrorCode();
                                                    // Error 200 is handled as a missing permission. If
                                                    // no request is pending and publish_actions is not
                                                    // granted, publish permission is requested. Its
                                                    // result comes back through onActivityResult, and
                                                    // the session's new state reaches this callback
                                                    // again. Otherwise the response is dropped, and the
                                                    // next scheduled attempt, if any, tries again.
                                                    if (errorCode == 200) {
                                                        if (!pendingPublishReauthorization) {
                                                            List<String> grantedPermissions = session.getPermissions();
                                                            if (!hasAllPermissions(publishPermissions, grantedPermissions)) {
                                                                pendingPublishReauthorization = true;
                                                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(LikeActivity.this, publishPermissions);
                                                                session.requestNewPublishPermissions(newPermissionsRequest);
                                                                return;
                                                            }
                                                        }
                                                    }else if (errorCode == 3501){

                                                        requestIdle = true;
                                                        // Passing null removes every pending attempt and
                                                        // also the closing check, so no failure toast
                                                        // follows.
                                                        handler.removeCallbacksAndMessages(null);
                                                        markUserLiked();
                                                        onLikeRecorded();
                                                        Toast.makeText(getApplicationContext(), "You have already liked us. Some effects are unlocked, check them out!", Toast.LENGTH_SHORT).show();

                                                    }else {
                                                        requestIdle = true;
                                                        handler.removeCallbacksAndMessages(null);
                                                        Toast.makeText(getApplicationContext(), "An unknown error occured. Try to like us again later.", Toast.LENGTH_SHORT).show();
                                                    }
                                                    // Each error path returns here. After an error 200
                                                    // with nothing to request, requestIdle is left
                                                    // unchanged.
                                                    return;

                                                } else {

                                                    requestIdle = true;
                                                    handler.removeCallbacksAndMessages(null);
                                                    markUserLiked();
                                                    onLikeRecorded();
                                                    Toast.makeText(getApplicationContext(), "Thanks for like! Some effects have been unlocked, check them out!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                new RequestAsyncTask(request).execute();
                            }

                        };
                        handler.postDelayed(runnable, timeout);
                    }

                    // Only a retry burst gets this check. It runs 250 ms after the last attempt
                    // (5000 + 250 = 5250 ms), and if no response has ended the burst, it reports
                    // failure and lets callbacks through again.
                    if (timeouts.size() > 1) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (!requestIdle) {
                                    Toast.makeText(getApplicationContext(), "Cannot obtain required permissions from Facebook. Try to like us again later.", Toast.LENGTH_SHORT).show();
                                    requestIdle = true;
                                }
                            }
                        }, timeouts.get(timeouts.size()-1) + 250);
                    }

                } else {
                    // A session that is not open drops any pending permission request, so a later
                    // open is not treated as its reply.
                    pendingPublishReauthorization = false;
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
    }

    /**
     * Called after a successful like or an already-liked response; the default does nothing.
     */
    protected void onLikeRecorded (){

    }

    @Override
    protected void onDestroy() {
        // Drops the retries still scheduled, so none posts after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restoring the flag lets a permission result that arrives after recreation still be
            // recognised as the pending request.
            pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
        }
        super.onCreate(savedInstanceState);
    }

}
