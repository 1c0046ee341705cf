/*
 * Runs a foreground service that registers this device with a controller, claims inference tasks,
 * runs them on a local engine and posts the results back. onStartCommand checks setup, shows a
 * notification with a Stop action and hands work() to a single-thread loop. work() connects and
 * then repeats: flush journalled results, check device health, claim a task, infer, journal the
 * outcome, flush again. A separate scheduler runs pulse() every 15 seconds to renew the task lease
 * and can invalidate it through leaseValid, which the loop checks once inference returns. The
 * journal is written before and after each task, so a result cut off by process death is reported
 * on the next start.
 */
package com.dalberix.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dalberix.support.worker.DeviceProfiler;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkerService extends Service {
    /**
     * Static, so a second start request while a worker is active in this process is ignored rather
     * than starting another loop.
     */
    static volatile boolean running;
    /**
     * Written by the pulse thread and onDestroy and read by the loop thread, hence volatile.
     */
    private volatile boolean stopped, leaseValid;
    private final ExecutorService loop = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService pulses = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the claimed task while it runs so pulse() can renew its lease; null between tasks.
     */
    private NativeEngine engine; private JobJournal journal; private volatile JSONObject task;
    private volatile long taskStarted;
    private String endpoint, token, workerId;

    @Override public void onCreate(){ super.onCreate(); engine = new NativeEngine(this); journal = new JobJournal(this);}
    /**
     * A STOP action, whether from the notification button or elsewhere, only calls stopSelf;
     * onDestroy then stops both threads.
     */
    @Override public int onStartCommand(Intent request, int flags, int id) {
        if(request!=null && "STOP".equals(request.getAction())) {stopSelf(); return START_NOT_STICKY;}
        if(running) return START_NOT_STICKY;
        // Each Setup check returns a problem message, or null when ready; identity is checked
        // before model, and the first message found becomes the status.
        String setup = Setup.identity(this); if(setup==null) setup = Setup.model(this);
        if(setup!=null) {status(setup); stopSelf(); return START_NOT_STICKY;}
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("worker","Inference worker",NotificationManager.IMPORTANCE_LOW));
        Intent stopRequest = new Intent(this, WorkerService.class).setAction("STOP");
        PendingIntent stop = PendingIntent.getService(this, 1, stopRequest, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(this,"worker").setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Dalberix worker active").setContentText("User-controlled local inference; tap Stop to pause")
            .addAction(new Notification.Action.Builder(null,"Stop",stop).build()).build();
        // START_NOT_STICKY means the system does not restart a killed worker; unfinished work
        // waits in the journal until the next manual start.
        startForeground(1,notice); running=true; loop.submit(this::work); return START_NOT_STICKY;
    }

    private JSONObject api(String path, JSONObject body) throws Exception {return Net.post(endpoint+path, body, token, 10000);}
    private void status(String value){getSharedPreferences("worker",MODE_PRIVATE).edit().putString("status",value).putLong("status_at", System.currentTimeMillis()).apply();}

    private JSONObject health() throws Exception {return DeviceProfiler.collect(this);}
    /**
     * Missing fields fall back to cautious values: low_memory becomes true, charging false,
     * battery -1 and model size Long.MAX_VALUE / 2.
     */
    private boolean allowed(JSONObject h, JSONObject model){
        return Policy.eligible(h.optLong("free_memory_mb",0),h.optBoolean("low_memory",true),
            h.optDouble("battery_percent",-1),h.optBoolean("charging",false),h.optString("thermal_state","unknown"),
            model.optLong("bytes", Long.MAX_VALUE / 2));
    }
    private void report() throws Exception {
        ModelStore store = new ModelStore(this); JSONArray ready=new JSONArray();
        // A model is advertised only if the local benchmark marked it engine_verified and its
        // weights file exists; a missing metadata file leaves the list empty.
        try{ JSONObject model=store.metadata(); if(model.optBoolean("engine_verified") && store.weights().exists()) ready.put(new JSONObject()
            .put("id",model.getString("id")).put("sha256",model.getString("sha256")).put("format","gguf")
            .put("context_length",2048).put("max_output",256).put("tools",false).put("engine","llama.cpp-b11836-cpu")
            .put("loaded",false)); }catch(FileNotFoundException missing){}
        JSONObject heartbeat = api("/v1/worker/heartbeat", new JSONObject().put("health",health()).put("models",ready)
            .put("capabilities", new JSONArray().put("ai.infer")));
        // Stops the worker if the controller authenticates the token as a different worker than
        // the one provisioned on the device.
        if(!workerId.equals(heartbeat.getString("worker_id"))) throw new IllegalStateException("Provisioned worker ID does not match authenticated identity");
        if(!heartbeat.isNull("model_plan")) status("Model plan requires device-owner review; automatic install is disabled");
    }
    /**
     * Any failure here, including the checks below, clears leaseValid and closes the engine when a
     * task is active, so the loop rejects that task's result.
     */
    private void pulse(){
        if(stopped) return; try{ report(); JSONObject current=task; if(current!=null&&leaseValid){
            // 600000 ms is a ten-minute limit, counted from when the lease was recorded.
            if(System.currentTimeMillis()-taskStarted>600000) throw new IllegalStateException("Execution deadline exceeded");
            JSONObject ack=api("/v1/worker/tasks/"+current.getString("task_id")+"/heartbeat",
                new JSONObject().put("lease_token", current.getString("lease_token")));
            if("canceled".equals(ack.optString("state"))) throw new IllegalStateException("Canceled lease");
            JSONObject h=health(); String thermal=h.optString("thermal_state");
            // Stops on low memory, on battery below 20 percent when not charging (a missing
            // reading of -1 counts as below), or on any thermal state other than none or light.
            if(h.optBoolean("low_memory",true)||(!h.optBoolean("charging")&&h.optDouble("battery_percent",-1)<20)||
                !("none".equals(thermal)||"light".equals(thermal)))
                throw new IllegalStateException("Device resource safety stop");
        }}catch(Exception failure){if(task!=null){leaseValid=false; engine.close();} Diagnostics.record(this,"heartbeat",failure); status(Diagnostics.message(failure));}
    }
    /**
     * Sends the journalled result, if any, to the controller and then marks it finished in the
     * journal.
     */
    private void recover() throws Exception {
        JSONObject pending=journal.pending(); if(pending==null) return; JSONObject lease=pending.getJSONObject("task"); String id=lease.getString("task_id");
        // A lease with no report means the process died during the task, so a retryable
        // interrupted error is written and the entry is reloaded to pick up that report.
        if(pending.isNull("report")){ journal.result(new JSONObject().put("lease_token",lease.getString("lease_token"))
            .put("ok",false).put("error",new JSONObject().put("code","device_process_interrupted")
            .put("message","Local execution interrupted; explicit retry required").put("retryable",true))); pending=journal.pending();}
        // A 409 also finishes the entry so it is not resent forever; any other API error
        // propagates and the entry stays pending.
        try{api("/v1/worker/tasks/"+id+"/result",pending.getJSONObject("report")); journal.finish(id,"acknowledged"); status("Result acknowledged: "+id);}
        catch(Net.ApiError conflict){
            // 409: the controller fenced a stale or canceled lease.
            if(conflict.status==HttpURLConnection.HTTP_CONFLICT){ journal.finish(id,"stale_or_canceled_fenced"); status("Stale result fenced by controller"); } else throw conflict;
        }
    }
    private void work() {
        try { String setupProblem = Setup.identity(this); if(setupProblem!=null) { status(setupProblem); return; }
              SharedPreferences identity = getSharedPreferences("identity",MODE_PRIVATE);
              endpoint = Policy.https(identity.getString("endpoint","")); workerId = identity.getString("worker_id","");
              // Rejects an empty ID or one with characters outside letters, digits, underscore and
              // hyphen before it is placed in requests.
              if(!workerId.matches("[A-Za-z0-9_-]+")) throw new IllegalStateException("Provision worker ID first");
              // The handshake runs before any report or claim; fixed-delay scheduling means pulses
              // never overlap, each starting 15 seconds after the previous one ends.
              token=Vault.read(this); ControllerHandshake.verify(endpoint,token,workerId); report(); recover(); pulses.scheduleWithFixedDelay(this::pulse,15,15,TimeUnit.SECONDS);
              while(!stopped){ try { recover(); ModelStore store=new ModelStore(this); JSONObject model=store.metadata();
                 if(!model.optBoolean("engine_verified")) throw new IllegalStateException("Run a successful local benchmark before starting worker");
                 // An ineligible device waits 15 seconds and checks again without claiming a task.
                 JSONObject health=health(); if(!allowed(health,model)){status("Paused: RAM, battery, or thermal policy"); Thread.sleep(15000); continue;}
                 report(); JSONObject leased=api("/v1/worker/claim",new JSONObject());
                 if(leased.isNull("task") || !leased.has("task")){status("Connected; waiting for a compatible job"); Thread.sleep(5000); continue;}
                 // The lease is journalled before inference starts, so a crash from here on leaves
                 // a pending entry that recover() can report.
                 JSONObject current=leased.getJSONObject("task"); journal.lease(current); taskStarted=System.currentTimeMillis(); task=current; leaseValid=true;
                 try {JSONObject payload=current.getJSONObject("payload");
                      if(!model.getString("id").equals(payload.getString("model"))) throw new IllegalStateException("Requested model not installed");
                      // The timer starts after engine.start, so end_to_end_ms covers inference
                      // only; 2,500,000,000 ns gives 2500.
                      engine.start(store); long started=System.nanoTime(); JSONObject result=engine.infer(payload);
                      // Catches leases that pulse() invalidated, or a stop that came in during
                      // inference, before a stale result is journalled.
                      if(!leaseValid||stopped) throw new IllegalStateException("Lease lost or worker stopped");
                      // Requires a first choice whose message content is not blank.
                      JSONArray choices=result.getJSONArray("choices"); if(choices.length()==0 || choices.getJSONObject(0).getJSONObject("message").optString("content").trim().isEmpty()) throw new IllegalStateException("Empty generated result");
                      result.put("model",model.getString("id")).put("engine","llama.cpp-b11836-cpu").put("device_id",workerId)
                      .put("timings", new JSONObject().put("end_to_end_ms",(System.nanoTime()-started)/1_000_000));
                      journal.result(new JSONObject().put("lease_token",current.getString("lease_token")).put("ok",true).put("result",result));
                 } catch(Exception failure) {
                      // Unlike an interrupted run, a local failure is marked not retryable and
                      // reports only the exception class name.
                      journal.result(new JSONObject().put("lease_token",current.getString("lease_token")).put("ok",false)
                      .put("error",new JSONObject().put("code","local_inference_failed").put("message",failure.getClass().getSimpleName()).put("retryable",false)));
                 } finally {task=null; leaseValid=false; engine.close();}
                 // Flushes the result just journalled right away instead of waiting for the next
                 // pass through the loop.
                 recover();
              } catch(InterruptedException interrupted){ Thread.currentThread().interrupt(); break; }
              catch(Exception failure){ Diagnostics.record(this,"worker_loop",failure); status(Diagnostics.message(failure)); Thread.sleep(15000); } }
        } catch(Exception failure){ Diagnostics.record(this,"worker_start",failure); status(Diagnostics.message(failure)); }
        finally{engine.close(); stopSelf();}
    }
    /**
     * stopped is set first so pulse() and the loop see it; shutdownNow then interrupts the loop's
     * sleep, which ends the loop through its InterruptedException handler.
     */
    @Override public void onDestroy(){stopped=true;running=false;leaseValid=false;pulses.shutdownNow();engine.close();loop.shutdownNow();super.onDestroy();}
    @Override public IBinder onBind(Intent i){return null;}
}
