package jp.obtarel.platform;

import java.util.List;

/**
 * The callback of the platform calls. Callers override only the results they handle; every
 * other result is a no-op.
 */
public abstract class PlatformSuccessCallback
{
    public void onSuccess() {
    }

    public void onSuccess(boolean result) {
    }

    public void onSuccess(int result) {
    }

    public void onSuccess(String result) {
    }

    public void onSuccess(int count, String currency) {
    }

    public void onSuccess(long newUserId, long oldUserId) {
    }

    public void onSuccess(int vcBundleCount, List<PlatformVCBundle> vcBundles) {
    }

    public void onSuccess(PlatformUser platformUser) {
    }

    public void onSuccess(PlatformTransaction transaction) {
    }

    public void onError(PlatformError error) {
    }

    public void onCancel() {
    }

    public void onInviteSent(List<String> invitedIds) {
    }

    public void onDismiss() {
    }
};
