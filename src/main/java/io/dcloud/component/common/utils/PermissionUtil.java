/*
 * Wraps PermissionX so a screen can request runtime permissions in one call, from either a
 * FragmentActivity or a Fragment. Each overload builds the same chain: the permissions, a
 * rationale dialog for the denials PermissionX reports as explainable, a dialog that sends the
 * user to app settings for the denials it reports as needing that, and a final result handler.
 * Both dialogs take their text from the component's string resources, and they are skipped once
 * the hosting activity is gone. The result is passed unchanged to the caller's callback, which may
 * be null.
 */
package io.dcloud.component.common.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import io.dcloud.component.R;

import java.util.List;

public class PermissionUtil {

    /** The result callback under the name the screens call it: allGranted, grantedList, deniedList. */
    public interface OnRequestPermissionCallBack extends RequestCallback {
    }

    /**
     * Starts the request at once; the caller learns the outcome only through callback, which gets
     * allGranted plus the granted and denied lists as PermissionX produced them.
     */
    public static void requestPermission(final FragmentActivity activity, RequestCallback callback, String... permissions) {
        PermissionX.init(activity)
                .permissions(permissions)
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        try {
                            // A dialog cannot be shown on a finishing or destroyed activity, so
                            // this step is skipped there; any other failure while building the
                            // dialog is only logged.
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            // Lists the denied permissions under the rationale message, with
                            // resume as the positive button and cancel as the negative.
                            scope.showRequestReasonDialog(deniedList, activity.getString(R.string.message_permission_rationale), activity.getString(R.string.resume), activity.getString(R.string.cancel));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        try {
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            // Same guard as the rationale step, then a settings dialog for
                            // permissions the user refused for good, with ok and refuse as the
                            // buttons.
                            scope.showForwardToSettingsDialog(deniedList, activity.getString(R.string.message_permission_always_failed), activity.getString(R.string.ok), activity.getString(R.string.refuse));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        // A null callback is allowed: the request and its dialogs still run, and
                        // only the result is dropped.
                        if (callback != null) {
                            callback.onResult(allGranted, grantedList, deniedList);
                        }
                    }
                });
    }


    /**
     * Same chain as the activity overload, but PermissionX is bound to the fragment.
     */
    public static void requestPermission(final Fragment fragment, RequestCallback callback, String... permissions) {
        PermissionX.init(fragment)
                .permissions(permissions)
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        try {
                            // getActivity() is null once the fragment is detached, and
                            // fragment.getString would then fail, so the null test has to come
                            // first.
                            if (fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.getActivity().isDestroyed()) {
                                return;
                            }
                            scope.showRequestReasonDialog(deniedList, fragment.getString(R.string.message_permission_rationale), fragment.getString(R.string.resume), fragment.getString(R.string.cancel));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        try {
                            if (fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.getActivity().isDestroyed()) {
                                return;
                            }
                            scope.showForwardToSettingsDialog(deniedList, fragment.getString(R.string.message_permission_always_failed), fragment.getString(R.string.ok), fragment.getString(R.string.refuse));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (callback != null) {
                            callback.onResult(allGranted, grantedList, deniedList);
                        }
                    }
                });
    }


}
