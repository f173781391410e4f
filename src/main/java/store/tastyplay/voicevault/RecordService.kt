/*
 * Records the microphone in a foreground service driven by the START, PAUSE, RESUME and STOP
 * intent actions. It writes AAC audio to a pending file in the vault directory and hands that file
 * to VaultStore.commit when the session ends. Every state change, plus a 250 ms ticker, pushes a
 * RecordingUi snapshot into RecordBus.state with the elapsed time, input level, title, message and
 * a token that rises after each stored clip. Elapsed time is total plus the span since epoch, so
 * pausing folds the running span into total. finishRecording is the one teardown path, and the
 * ended flag makes it run only once per service instance.
 */
package store.tastyplay.voicevault

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** A recording's default title, from the time it started. */
fun datedTitle(time:Long)="Запись ${SimpleDateFormat("dd.MM HH:mm",Locale("ru")).format(Date(time))}"

class RecordService:Service(){
    /**
     * Focus changes, recorder error and info callbacks and the ticker are all delivered on this
     * main-looper handler.
     */
    private val handler=Handler(Looper.getMainLooper())
    private lateinit var audio:AudioManager
    /**
     * The lock is not reference counted, so one release undoes any number of acquire calls made by
     * start and resume.
     */
    private lateinit var wake:PowerManager.WakeLock
    private lateinit var focus:AudioFocusRequest
    private var recorder:MediaRecorder?=null
    private var config=RecordConfig()
    /**
     * The same id names the staging file and is passed to commit for the stored clip.
     */
    private var id=""
    private var staging:File?=null
    private var title=""
    private var startedAt=0L
    /**
     * Holds the elapsedRealtime when recording last started or resumed; total holds the
     * milliseconds from earlier spans.
     */
    private var epoch=0L
    private var total=0L
    /**
     * Set only after prepare and start succeed, while active marks a session in progress and ended
     * marks that teardown has run.
     */
    private var started=false
    private var active=false
    private var paused=false
    private var ended=false
    /**
     * Seeded from the currently published state, so the count continues from what observers
     * already saw.
     */
    private var token=RecordBus.state.value.token
    private var message="Микрофон выключен"

    override fun onCreate(){
        super.onCreate()
        audio=getSystemService(AudioManager::class.java)
        wake=getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"$packageName:record").apply{setReferenceCounted(false)}
        // Losing audio focus pauses the recording; the user resumes it manually
        focus=AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener({
            // Negative focus changes are losses. They pause the recording only while it is
            // running.
            if(it<0&&active&&!paused){
                pauseRecording()
                message="Другой звук: пауза; продолжение вручную"
                publish()
            }
        },handler).build()
        // Low importance and no sound keep the repeated notification updates silent.
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("voice_record","Запись микрофона",NotificationManager.IMPORTANCE_LOW).apply{setSound(null,null)})
        // Exposes this instance so other code can call pauseRecording, resumeRecording or
        // finishRecording directly; onDestroy clears it.
        RecordBus.service=this
    }

    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        when(intent?.action){
            "START"->if(!active)try{
                if(ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)throw IllegalArgumentException("Нет разрешения на микрофон")
                val payload=intent.getStringExtra("config")?:throw IllegalStateException("Нет настроек")
                // Rejects payloads longer than 4096 characters before any JSON parsing.
                require(payload.length<=4096)
                config=configFrom(JSONObject(payload))
                val vault=VaultStore(this)
                // Called before any file or recorder is created, so if it throws, startup aborts
                // through the catch with nothing to release.
                vault.capacity()
                id=UUID.randomUUID().toString()
                staging=File(vault.directory,"$id.pending.m4a")
                startedAt=System.currentTimeMillis()
                title=config.title.trim().ifBlank{datedTitle(startedAt)}
                active=true;paused=false;ended=false;total=0L
                // Foreground status comes before the microphone is opened; on API 29 and later it
                // is declared with the microphone type.
                if(Build.VERSION.SDK_INT>=29)startForeground(6001,notification(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)else startForeground(6001,notification())
                // A refused request throws IllegalArgumentException carrying this message, and the
                // catch below shows that message as the error.
                require(audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){"Аудиофокус занят; попробуйте позже"}
                recorder=if(Build.VERSION.SDK_INT>=31)MediaRecorder(this)else @Suppress("DEPRECATION")MediaRecorder()
                recorder!!.apply{
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioChannels(1)
                    setAudioSamplingRate(if(config.compact)22050 else 44100)
                    setAudioEncodingBitRate(if(config.compact)64000 else 128000)
                    setOutputFile(staging!!.path)
                    // When this size is reached, the info listener below ends the session through
                    // finishRecording, so the clip is committed rather than dropped.
                    setMaxFileSize(67_104_768L)
                    // The callback is posted to the handler so finishRecording runs on the main
                    // looper.
                    setOnErrorListener{_,_,_->handler.post{finishRecording("Запись остановлена с ошибкой","Ошибка микрофона или кодировщика")}}
                    setOnInfoListener{_,what,_->
                        if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)handler.post{finishRecording("Сохранено по лимиту файла")}
                    }
                    prepare();start()
                }
                // A failure before this line leaves started false, so finishRecording only
                // releases resources.
                started=true
                epoch=SystemClock.elapsedRealtime()
                wake.acquire()
                message="Идёт запись микрофона"
                publish();handler.post(ticker)
            }catch(error:Exception){finishRecording("Запуск не выполнен",error.message?:"Ошибка запуска")}
            "PAUSE"->pauseRecording()
            "RESUME"->resumeRecording()
            "STOP"->finishRecording("Запись сохранена")
            else->if(!active)stopSelf()
        }
        return START_NOT_STICKY
    }

    // Publishes progress every 250 ms and stops once the configured time limit is reached
    private val ticker=object:Runnable{override fun run(){
        if(!active||ended)return
        val recorded=elapsed()
        // For example, a limitMinutes of 5 ends the session once recorded time reaches 300000 ms.
        // A value of 0 or less disables the limit, and the limit is not checked while paused.
        if(!paused&&config.limitMinutes>0&&recorded>=config.limitMinutes*60_000L){finishRecording("Сохранено по таймеру");return}
        publish()
        handler.postDelayed(this,250L)
    }}

    /**
     * For example, with total 10000 and epoch 1500 ms ago, the result is 11500 while running and
     * 10000 while paused. coerceAtLeast keeps a negative span from lowering the result.
     */
    private fun elapsed()=total+if(active&&!paused&&started)(SystemClock.elapsedRealtime()-epoch).coerceAtLeast(0L) else 0L

    fun pauseRecording(){
        if(!active||paused||!started)return
        try{
            // Read before paused is set, so the value still includes the running span that becomes
            // the new total.
            val value=elapsed()
            recorder?.pause()
            total=value
            paused=true
            // Paused sessions hold neither the wake lock nor audio focus; resumeRecording takes
            // both back.
            if(wake.isHeld)wake.release()
            audio.abandonAudioFocusRequest(focus)
            message="Запись на паузе"
            publish();notifyNow()
        }catch(error:Exception){finishRecording("Запись остановлена",error.message)}
    }

    fun resumeRecording(){
        if(!active||!paused||!started)return
        try{
            // require is inline, so on refusal this block returns from resumeRecording without
            // throwing, leaving the recording paused with an explanatory message.
            require(audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){message="Аудиофокус занят; продолжение позже";publish();return}
            recorder?.resume()
            // Restarting epoch here keeps the paused gap out of elapsed.
            epoch=SystemClock.elapsedRealtime()
            paused=false
            wake.acquire()
            message="Идёт запись микрофона"
            publish();notifyNow()
        }catch(error:Exception){finishRecording("Запись остановлена",error.message)}
    }

    fun finishRecording(reason:String,error:String?=null){
        // Errors, limits, task removal and onDestroy can all call this, and only the first call
        // does the work.
        if(ended)return
        ended=true
        handler.removeCallbacks(ticker)
        var stored=false
        var problem=error
        try{
            // Stops and commits only if the recorder started. The clip title returned by commit
            // replaces the local title.
            if(started){
                recorder?.stop()
                val clip=VaultStore(this).commit(id,staging!!,title,config,startedAt)
                title=clip.title
                stored=true
                // Raised only after a successful commit, so observers can tell that a new clip was
                // stored.
                token++
            }
        }catch(failure:Exception){problem=(if(error==null)""else error+". ")+(failure.message?:"Файл не удалось завершить")}
        finally{
            runCatching{recorder?.release()}
            recorder=null
            started=false
            active=false
            paused=false
            // The isInitialized checks cover a call made before onCreate assigned these fields.
            if(::wake.isInitialized&&wake.isHeld)wake.release()
            if(::audio.isInitialized)runCatching{audio.abandonAudioFocusRequest(focus)}
        }
        message=if(stored)reason else "Запись не сохранена"
        // The final snapshot reports the session as inactive, with zero elapsed time and level,
        // and carries the error text.
        RecordBus.state.value=RecordingUi(false,false,0,0f,title,message,problem,token)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun publish(){
        // Scales maxAmplitude by 32767; for example, 16384 gives about 0.5, and the next line
        // clamps the result to 0..1.
        val level=if(paused||!started)0f else runCatching{(recorder?.maxAmplitude?:0)/32767f}.getOrDefault(0f)
        RecordBus.state.value=RecordingUi(active,paused,elapsed(),level.coerceIn(0f,1f),title,message,null,token)
    }

    /**
     * The action string's hashCode is the request code, so PAUSE, RESUME and STOP each get their
     * own PendingIntent.
     */
    private fun action(action:String)=PendingIntent.getService(this,action.hashCode(),Intent(this,RecordService::class.java).setAction(action),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun notification():Notification{
        val open=PendingIntent.getActivity(this,60,Intent(this,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Shown where private content is hidden; it leaves out the recording title.
        val publicVersion=Notification.Builder(this,"voice_record").setSmallIcon(R.drawable.ic_record).setContentTitle("Голос рядом").setContentText(if(paused)"Микрофон: пауза" else "Запись микрофона").build()
        return Notification.Builder(this,"voice_record")
            .setSmallIcon(R.drawable.ic_record)
            .setContentTitle("Голос рядом · ${if(paused)"пауза"else"запись"}")
            .setContentText(title)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .addAction(Notification.Action.Builder(if(paused)android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause,if(paused)"Продолжить"else"Пауза",action(if(paused)"RESUME"else"PAUSE")).build())
            .addAction(Notification.Action.Builder(android.R.drawable.ic_menu_save,"Стоп и сохранить",action("STOP")).build())
            .build()
    }

    /**
     * Reuses the foreground notification id, so the ongoing notification is replaced in place.
     */
    private fun notifyNow(){getSystemService(NotificationManager::class.java).notify(6001,notification())}
    override fun onTaskRemoved(rootIntent:Intent?){finishRecording("Сохранено при закрытии из недавних");super.onTaskRemoved(rootIntent)}
    override fun onDestroy(){
        if(!ended)finishRecording("Служба остановлена")
        // Drops anything still queued on the handler, including posted ticker runs and finish
        // requests.
        handler.removeCallbacksAndMessages(null)
        if(RecordBus.service===this)RecordBus.service=null
        super.onDestroy()
    }
    override fun onBind(intent:Intent?):IBinder?=null
}
