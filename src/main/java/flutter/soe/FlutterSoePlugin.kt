/*
 * Connects a Flutter method channel named "flutter_soe" to the TAI oral evaluation SDK on Android,
 * where "record" either stops a running session or starts a new one and "stop" ends a running one.
 * SDK callbacks are flattened into string maps tagged with the caller's id and sent back to Dart
 * on the UI thread as onEvaluationData, onProgress, onResult or onStop. Audio chunks from each
 * evaluation callback are appended to a per-session file by a single background thread, so they
 * are written in arrival order. One evaluation object is created lazily and reused. The activity
 * and context are set on attach and cleared on detach, and they are needed for posting results and
 * for building file paths.
 */
package flutter.soe

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.text.TextUtils
import com.tencent.taisdk.TAIError
import com.tencent.taisdk.TAIOralEvaluation
import com.tencent.taisdk.TAIOralEvaluationData
import com.tencent.taisdk.TAIOralEvaluationListener
import com.tencent.taisdk.TAIOralEvaluationParam
import com.tencent.taisdk.TAIOralEvaluationRet
import com.tencent.taisdk.TAIRecorderParam
import formatting.ResultFormatter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.Executors

class FlutterSoePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  /**
   * The activity's base context, used for the SDK parameters and to locate the external files
   * directory.
   */
  private var context: Context? = null
  private var evaluation: TAIOralEvaluation? = null
  private var activity: Activity? = null
  /**
   * A single thread, so queued audio writes run strictly in submission order and never overlap on
   * the same file.
   */
  private val audioWriter = Executors.newSingleThreadExecutor()

  /**
   * The activity is kept so that SDK callbacks, which may arrive on other threads, can post
   * channel calls to the main thread.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    context = binding.activity.baseContext
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    // This name must match the channel name on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_soe")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromActivity() {
    activity = null
    context = null
  }

  /**
   * Leaves activity and context unchanged, so callbacks during a configuration change still post
   * through the previous activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method) {
      "record" -> {
        // The reply is sent right away; the outcome reaches Dart later through channel callbacks,
        // not through this result.
        startRecording(call, result)
        result.success(null)
      }
      "stop" -> {
        stopRecording(call)
        result.success(null)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  private fun startRecording(call: MethodCall, result: Result) {
    // A missing "id" throws here, before any SDK call is made.
    val id = call.argument<String>("id")!!
    if (evaluation == null) {
      evaluation = TAIOralEvaluation()
    }
    if (evaluation != null) {
      // A "record" call during a recording works as a toggle: it stops the session and reports
      // onStop instead of starting a new one.
      if (evaluation!!.isRecording) {
        evaluation?.stopRecordAndEvaluation { taiErr ->
          val formatter = ResultFormatter()
          val err = formatter.format(taiErr)
          val data = HashMap<String, String>()
          data["id"] = id
          data["err"] = err
          activity?.runOnUiThread {
            channel.invokeMethod("onStop", data)
          }
        }
      } else {
        // The name uses whole seconds, for example 1700000000123 ms gives
        // "SOE_Sdk_1700000000.mp3". Two sessions started in the same second therefore append to
        // the same file.
        val filePath = String.format("SOE_Sdk_%d.mp3", System.currentTimeMillis() / 1000)
        evaluation?.setListener(object : TAIOralEvaluationListener {
          override fun onEvaluationData(evaluationData: TAIOralEvaluationData?, evaluationRet: TAIOralEvaluationRet?, taiErr: TAIError?) {
            // Queued before the formatting work. An empty directory puts the file directly in the
            // external files directory, and append without newline joins chunks into one
            // continuous file.
            saveAudioAsync(evaluationData?.audio, "", filePath, true, false)
            val formatter = ResultFormatter()
            val err = formatter.format(taiErr)
            val ret = formatter.format(evaluationRet)
            val data = HashMap<String, String>()
            // If evaluationData is null this yields the string "null", because toString() on a
            // nullable value does not throw.
            data["seqId"] = evaluationData?.seqId.toString()
            // Sent as "1" on the final chunk and "0" otherwise.
            data["end"] = if (evaluationData!!.bEnd) "1" else "0"
            data["err"] = err
            data["ret"] = ret
            data["fileName"] = filePath
            data["id"] = id
            activity?.runOnUiThread {
              channel.invokeMethod("onEvaluationData", data)
            }
          }

          override fun onEndOfSpeech() {

          }

          override fun onVolumeChanged(volume: Int) {
            val data = HashMap<String, String>()
            data["volume"] = volume.toString()
            data["id"] = id
            activity?.runOnUiThread {
              channel.invokeMethod("onProgress", data)
            }
          }

          // Left empty, so only the per-chunk onEvaluationData results are forwarded to Dart.
          override fun onFinalEvaluationData(evaluationData: TAIOralEvaluationData?, evaluationRet: TAIOralEvaluationRet?, taiErr: TAIError?) {

          }

        })

        val recordParams = TAIOralEvaluationParam()
        recordParams.context = context
        // Each session gets a fresh random id.
        recordParams.sessionId = UUID.randomUUID().toString()
        recordParams.appId = call.argument<String>("appId")
        recordParams.soeAppId = call.argument<String>("soeAppId")
        recordParams.secretId = call.argument<String>("secretId")
        recordParams.secretKey = call.argument<String>("secretKey")
        recordParams.token = call.argument<String>("token")

        // If any of these arguments is missing, the first null assertion throws and the exception
        // is printed. The fields after it keep their defaults, the recorder parameters are not
        // applied, and recording still starts below.
        try {
          recordParams.workMode = call.argument<Number>("workMode")!!.toInt()
          recordParams.evalMode = call.argument<Number>("evalMode")!!.toInt()
          recordParams.storageMode = call.argument<Number>("storageMode")!!.toInt()

          // Fixed regardless of what Dart passes.
          recordParams.fileType = 3

          recordParams.serverType = call.argument<Number>("serverType")!!.toInt()

          recordParams.textMode = call.argument<Number>("textMode")!!.toInt()

          recordParams.scoreCoeff = call.argument<Number>("scoreCoeff")!!.toDouble()

          recordParams.refText = call.argument<String>("refText")

          recordParams.timeout = call.argument<Number>("timeout")!!.toInt()
          recordParams.retryTimes = call.argument<Number>("retryTimes")!!.toInt()
          val recorder = TAIRecorderParam()
          recorder.fragSize = call.argument<Number>("fragSize")!!.toInt()
          recorder.fragEnable = call.argument<Boolean>("fragEnable")!!
          recorder.vadEnable = call.argument<Boolean>("vadEnable")!!
          recorder.vadInterval = call.argument<Number>("vadInterval")!!.toInt()

          evaluation?.setRecorderParam(recorder)
        } catch (e: java.lang.Exception) {
          e.printStackTrace()
        }

        // The start callback reports its error, formatted as a string, through onResult.
        evaluation!!.startRecordAndEvaluation(recordParams) { taiErr ->
          val formatter = ResultFormatter()
          val err = formatter.format(taiErr)
          val data = HashMap<String, String>()
          data["err"] = err
          data["id"] = id
          activity?.runOnUiThread {
            channel.invokeMethod("onResult", data)
          }
        }
      }

    }
  }

  private fun stopRecording(call: MethodCall) {
    val id = call.argument<String>("id")!!
    if (evaluation != null) {
      // When nothing is recording, no onStop is sent, even though the channel call itself still
      // succeeds.
      if (evaluation!!.isRecording) {
        evaluation!!.stopRecordAndEvaluation { taiErr ->
          val formatter = ResultFormatter()
          val err = formatter.format(taiErr)
          val data = HashMap<String, String>()
          data["id"] = id
          data["err"] = err
          activity?.runOnUiThread {
            channel.invokeMethod("onStop", data)
          }
        }
      }
    }
  }

  /**
   * Writes run one at a time, in call order, on one background thread, after this method returns.
   */
  @Synchronized
  fun saveAudioAsync(
    audio: ByteArray?,
    dirName: String,
    fileName: String,
    isAppend: Boolean,
    isNeedLine: Boolean
  ) {
    // Only the queuing is synchronized; the write happens later on the audioWriter thread.
    audioWriter.execute {
      writeAudioFile(
        dirName,
        fileName,
        isAppend,
        audio,
        isNeedLine
      )
    }
  }

  private fun writeAudioFile(
    dirName: String,
    fileName: String,
    append: Boolean,
    data: ByteArray?,
    isNeedLine: Boolean
  ) {
    // The chunk is dropped silently when external storage is not mounted.
    if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
      return
    }
    // The path always ends with a separator, so a file name can be appended directly.
    val dirPath: String = if (TextUtils.isEmpty(dirName)) {
      context?.getExternalFilesDir(null)
        .toString() + File.separator
    } else {
      context?.getExternalFilesDir(null).toString() + File.separator + dirName + File.separator
    }
    val dir = File(dirPath)
    // The write is skipped if the directory is missing and cannot be created.
    if (!dir.exists() && !dir.mkdirs()) {
      return
    }
    // An empty file name falls back to "app_log.txt" in the same directory.
    val audioFile = if (TextUtils.isEmpty(fileName)) {
      File(dirPath + "app_log.txt")
    } else {
      File(dirPath + fileName)
    }
    var randomAccessFile: RandomAccessFile? = null
    var outputStream: FileOutputStream? = null
    try {
      if (append) {
        // Opening in "rw" mode creates the file if needed. Seeking to the current length places
        // each chunk after the previous one. The data must not be null on either branch.
        randomAccessFile = RandomAccessFile(audioFile, "rw")
        randomAccessFile.seek(audioFile.length())
        randomAccessFile.write(data!!)
        if (isNeedLine) {
          randomAccessFile.write("\n".toByteArray(Charsets.UTF_8))
        }
      } else {
        // Without append, the file is truncated and replaced by this data.
        outputStream = FileOutputStream(audioFile)
        outputStream.write(data!!)
        outputStream.flush()
      }
    } catch (e: IOException) {
      e.printStackTrace()
    } finally {
      try {
        // At most one of the two is non-null, since each call takes only one branch.
        randomAccessFile?.close()
        outputStream?.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
  }
}
