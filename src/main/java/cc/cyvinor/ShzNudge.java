package cc.cyvinor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rikka.shizuku.ShizukuProvider;

/** shizuku_server 在跑但 binder 没到时拉一下：请 Shizuku 把 binder 再投给本进程，然后自停。 */
public class ShzNudge extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Priv.running()) ShizukuProvider.requestBinderForNonProviderProcess(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
