/*
 * Acts as the app-side connector to PushService. It starts and binds the service, then on
 * connection hands over a PushClient callback and the PushParam. Incoming messages and state are
 * republished through StreamController streams observed on a dedicated handler thread. start must
 * be called first and returns the message stream. If the service binder dies or is found dead, a
 * check delayed on the main handler calls start again unless a server has been bound in the
 * meantime.
 */
package com.cv.media.lib.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cv.media.lib.common_utils.async.ThreadsBox;
import com.cv.media.lib.common_utils.provider.ContextProvider;
import com.cv.media.lib.common_utils.rxjava.StreamController;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;

class Pusher implements ServiceConnection {
    /**
     * The scheduler and the handler share one Looper, so connection work and stream delivery run
     * one after another on the same thread.
     */
    private final Scheduler pushScheduler;
    private final Handler pushHandler;
    private final PushParam param;
    /**
     * One callback object for this Pusher, passed on every connect, so a reconnect sends the same
     * binder.
     */
    private final PushClient IClient=new PushClient();
    private final StreamController<PushMessage> scMsg=new StreamController<>();
    private final StreamController<ClientState> scState=new StreamController<>();
    private IPushServer IServer;
    /**
     * Last state seen; it is used to drop repeated states and as the first value in watchState.
     */
    private ClientState clientState;
    Pusher(PushParam param){
        Looper lp=ThreadsBox.getNewHandlerThread("PusherManager").getLooper();
        pushScheduler = AndroidSchedulers.from(lp);
        this.pushHandler =new Handler(lp);
        this.clientState=ClientState.UnReady;
        this.param=param;
    }
    public Observable<PushMessage> start() throws Exception{
        Context context=ContextProvider.getContext();
        // An empty broker list is rejected before the service is touched.
        if(param.getBrokers().isEmpty()){
            throw new Exception("Brokers can't be empty");
        }
        File dir=new File(context.getCacheDir(),"push");
        // An existing directory passes. mkdir creates only the last level, under the cache
        // directory.
        if(!dir.exists() && !dir.mkdir()){
            throw new Exception("Create Push Dir fail");
        }
        // The path is stored on the parameters before they are sent to the service.
        param.dir=dir.getAbsolutePath();
        // The service is started as well as bound, so under Android's rules it is not destroyed
        // just because this binding goes away.
        context.startService(new Intent(context, PushService.class));
        if(!context.bindService(new Intent(context, PushService.class), this, Context.BIND_AUTO_CREATE)){
            PusherManager.getInstance().log(this+"Bind Pusher Service fail");
            throw new Exception("Push Service can't be bound");
        }
        PusherManager.getInstance().log(this+"Bind Pusher Service success");
        // Subscribers receive messages on the push thread, not on the Binder thread that delivered
        // them.
        return scMsg.stream().observeOn(pushScheduler);
    }
    public Observable<ClientState> watchState(){
        // A new subscriber first gets the state current at the moment watchState is called, then
        // later changes.
        return scState.stream().observeOn(pushScheduler).startWith(clientState);
    }
    Runnable checkServiceAfterDeathRb =new Runnable() {
        @Override
        public void run() {
            try{
                // Restarts only if no server has been bound again during the delay.
                if(IServer==null) {
                    PusherManager.getInstance().log(Pusher.this + "service didn't start, now start manually");
                    start();
                } else{
                    PusherManager.getInstance().log(Pusher.this + "service has been started, no need to start manually");
                }
            }
            catch (Exception e){
                PusherManager.getInstance().log(Pusher.this+"start manually fail"+e.getMessage());
                e.printStackTrace();
            }
        }
    };
    private void checkServiceAfterDeath(){
        // Removing any pending check first means repeated deaths produce a single check. For
        // example, deaths at 0 s and 3 s lead to one run at 13 s.
        ThreadsBox.getDefaultMainHandler().removeCallbacks(checkServiceAfterDeathRb);
        PusherManager.getInstance().log(this+"checkServiceAfterDeath invoke");
        ThreadsBox.getDefaultMainHandler().postDelayed(checkServiceAfterDeathRb,10*1000);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PusherManager.getInstance().log(this + "onServiceConnected");
        // The binder calls below run on the push thread instead of the main thread where Android
        // delivers this callback.
        pushHandler.post( ()->{
            IServer = IPushServer.Stub.asInterface(service);
            // A binder that is already dead clears IServer and schedules the restart check instead
            // of connecting.
            if(!checkRemoteAvailable()) return;
            try {
                IServer.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        PusherManager.getInstance().log(Pusher.this + "Service die!!!!!!!");
                        IServer.asBinder().unlinkToDeath(this, 0);
                        // Clearing IServer is what makes the delayed check call start again.
                        IServer = null;
                        checkServiceAfterDeath();
                    }
                }, 0);
            } catch (Throwable t) {
                t.printStackTrace();
                // If linking failed but the binder still answers, connection goes ahead without a
                // death notice.
                if(!checkRemoteAvailable()) return;
            }
            try {
                // The debug flag is sent before connect, so the service logs the connection with
                // the current setting.
                IServer.setDebug(PusherManager.getInstance().isDebug);
                PusherManager.getInstance().log(this+"Client request connection");
                // A failure here is only logged; nothing retries until the service binder dies or
                // a new connection arrives.
                IServer.connect(IClient, param);
                PusherManager.getInstance().log(this+"Client request connection done");
            } catch (Throwable e) {
                PusherManager.getInstance().log(this+"Client request connection fail: "+e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private boolean checkRemoteAvailable() {
        // Both the liveness check and a ping must pass.
        if(IServer.asBinder().isBinderAlive() && IServer.asBinder().pingBinder()) return true;
        IServer = null;
        checkServiceAfterDeath();
        return false;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; recovery depends on the death recipient set in onServiceConnected.
        PusherManager.getInstance().log(this+"onServiceDisconnected");
    }
    public void setDebug(boolean debug){
        // With no server bound, the value is not forwarded now, but the next onServiceConnected
        // sends PusherManager's current flag.
        if(IServer!=null){
            try{
                IServer.setDebug(debug);
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        }
    }
    class PushClient extends IPushClient.Stub{
        @Override
        public void recvMsg(long code, String msg) {
            // Called on a Binder thread; subscribers see the message on the push thread through
            // observeOn.
            scMsg.push(new PushMessage(code, msg));
        }
        @Override
        public void stateChange(ClientState state) {
            PusherManager.getInstance().log("Pusher receive state:"+state);
            // Any state other than Ready is treated as UnReady.
            state=state.equals(ClientState.Ready)?ClientState.Ready:ClientState.UnReady;
            // Only changes are emitted. For example, UnReady followed by UnReady emits nothing,
            // while UnReady then Ready emits Ready.
            if(state!=clientState) {
                scState.push(state);
            }
            clientState=state;
        }
    }
    @Override
    public String toString(){
        // The hash in this prefix tells Pusher instances apart in the log lines.
        return "Pusher["+Integer.toHexString(hashCode())+"] ";
    }
}
