/*
 * Runs a press-and-hold translator screen with a dog mode and a cat mode, built on the Baidu
 * speech recogniser and a bound PlayAudioService. Holding the person button calls start(), which
 * pauses playback and starts recognition. Releasing calls stop(), which plays a random animal clip
 * only if onEvent has already stored a partial result in resultText. A shared Timer then pauses
 * the clip after as many milliseconds as the button was held. The animal button never records; it
 * shows a random phrase from a list that is consumed without repeats. Both buttons first check the
 * IsShowAD flag and the membership grade. The recogniser listener, the service binding and the ad
 * controller are set up in onCreate and released in onDestroy.
 */
package com.valrobex.gouyu.ui.fragment

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.hjq.permissions.XXPermissions
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.R
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.view.PressedListenerImageView
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.dLog
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.permission.PermissionUtils
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

class TranslationFragment : ChooseAudioFragment(), EventListener, IPlayAudioCallback {

    var openDrawClickListener: ((View) -> Unit)? = null

    private enum class AnimalType { cat, dog }

    /**
     * Created on first access with the fragment's context; onCreate touches it first through
     * registerListener, so the context is attached by then.
     */
    private val asr: EventManager by lazy {
        EventManagerFactory.create(context, "asr")
    }

    /**
     * One Timer for the fragment's whole life; it only runs the pause tasks from playAnimalVoice
     * on its background thread, and onDestroy cancels it.
     */
    private val timer = Timer()

    /**
     * The pause task scheduled most recently; start() cancels it so a pause left over from the
     * previous clip cannot fire during the next playback.
     */
    private var task: TimerTask? = null

    /**
     * Wall-clock milliseconds at the last press; stop() subtracts it from the release time to get
     * recordingDuration.
     */
    private var startRecordingTime = 0L

    /**
     * Held time of the last press in milliseconds, used by playAnimalVoice as the delay before the
     * clip is paused.
     */
    private var recordingDuration = 0L

    /**
     * Changed only by the two tab buttons; it picks the phrase list for the animal button and the
     * resource list in playAnimalVoice.
     */
    private var currentAnimal = AnimalType.dog

    /**
     * Working copies of the phrase arrays; each phrase shown is removed so it does not repeat, and
     * a list is rebuilt from AnimalResources once three or fewer entries remain.
     */
    private var catSaying = arrayListOf(*AnimalResources.catSaying)
    private var dogSaying = arrayListOf(*AnimalResources.dogSaying)

    /**
     * Latest partial text from the recogniser, or null; start() clears it, onEvent sets it and
     * stop() reads it.
     */
    private var resultText: String? = null

    /**
     * Null until the binding connects; every use goes through a safe call, so presses made before
     * that play and pause nothing.
     */
    private var playAudioService: PlayAudioService? = null

    private val connection: ServiceConnection = object : ServiceConnection {
        // Removes this fragment as a callback when the service goes away; the playAudioService
        // field itself is left as it is.
        override fun onServiceDisconnected(name: ComponentName?) {
            playAudioService?.removeCallBack(this@TranslationFragment)
        }

        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
            // Only a PlayAudioBinder yields the service; any other binder leaves playAudioService
            // null.
            if (iBinder is PlayAudioBinder) {
                playAudioService = iBinder.getService()
                playAudioService?.addCallback(this@TranslationFragment)
            }
        }
    }

    /**
     * Counts down once per onAudioCompletion; starting at 1, the first completion brings it to 0
     * and pauses, and since nothing raises it again, every later completion pauses as well.
     */
    private var playCount = 1

    /**
     * Membership grade from LoginBean.liveData; while the ad flag is set, null and 0 both turn a
     * touch into an OpenMemberActivity launch instead of recording.
     */
    private var vipGrade: Int? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here makes onEvent receive every recogniser event until onDestroy
        // unregisters the listener.
        asr.registerListener(this)
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // connection.onServiceConnected.
        context?.bindService(
            Intent(context, PlayAudioService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
        // activity is null only when detached; adController then stays null and the banner call in
        // onViewCreated is skipped.
        activity?.let {
            adController = AdController(it, "home_page")
        }
    }

    private var adController: AdController? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_translation, container, false)
    }

    private fun askPermissions() {
        PermissionUtils.askPermission(
            requireContext(),
            "录制音频需要录音权限",
            arrayOf(Manifest.permission.RECORD_AUDIO)
        ) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dog and cat tabs mirror each other: underline, bold label, the animal button's image
        // and currentAnimal are switched together so the screen and the mode always agree.
        requireView().findViewById<LinearLayout>(R.id.dogButton).setOnClickListener {
            requireView().findViewById<View>(R.id.dog_Underline).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.cat_Underline).visibility = View.INVISIBLE
            currentAnimal = AnimalType.dog

            requireView().findViewById<TextView>(R.id.dog_tv).typeface =
                Typeface.defaultFromStyle(Typeface.BOLD)
            requireView().findViewById<TextView>(R.id.cat_tv).typeface =
                Typeface.defaultFromStyle(Typeface.NORMAL)
            requireView().findViewById<PressedListenerImageView>(R.id.animalVoice)
                .setImageResource(R.mipmap.ic_dog)
        }
        requireView().findViewById<LinearLayout>(R.id.catButton).setOnClickListener {
            requireView().findViewById<View>(R.id.cat_Underline).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dog_Underline).visibility = View.INVISIBLE
            currentAnimal = AnimalType.cat

            requireView().findViewById<TextView>(R.id.cat_tv).typeface =
                Typeface.defaultFromStyle(Typeface.BOLD)
            requireView().findViewById<TextView>(R.id.dog_tv).typeface =
                Typeface.defaultFromStyle(Typeface.NORMAL)
            requireView().findViewById<PressedListenerImageView>(R.id.animalVoice)
                .setImageResource(R.mipmap.ic_cat)
        }

        // Observed with viewLifecycleOwner so updates stop when the view is destroyed; vipGrade
        // keeps its last value.
        LoginBean.liveData.observe(viewLifecycleOwner, Observer {
            vipGrade = it?.vip
        })

        // Both casts need the layout to give these ImageViews an AnimationDrawable background,
        // otherwise onViewCreated throws ClassCastException.
        val latticePeopleDrawable =
            requireView().findViewById<ImageView>(R.id.lattice_people).background as AnimationDrawable

        val latticeAnimalDrawable =
            requireView().findViewById<ImageView>(R.id.lattice_animal).background as AnimationDrawable

        // Re-read from SPUtil on every press and release, so a change to the IsShowAD flag takes
        // effect on the next touch.
        var adShow = false
        // Under the IsShowAD flag, a null or 0 vipGrade turns both the press and the release into
        // an OpenMemberActivity launch; with a non-zero grade, or with the flag off, the gesture
        // records as below.
        requireView().findViewById<PressedListenerImageView>(R.id.peopleVoice)
            .onPressedListener = { _, pressed ->
                adShow = SPUtil.getInstance().getBoolean("IsShowAD", false)
                if (adShow) {
                    if (vipGrade == null) {
                        startActivity(
                            Intent(
                                context,
                                OpenMemberActivity::class.java
                            )
                        )
                    } else if (vipGrade == 0) {
                        startActivity(Intent(context, OpenMemberActivity::class.java))
                    } else if (pressed) {
                        // 按下事件的逻辑
                        iLog(this, "按下")
                        // Press starts recognition and shows the lattice animation; the drawable
                        // is started only if it is not already running.
                        start()
                        requireView().findViewById<ImageView>(R.id.lattice_people).visibility =
                            View.VISIBLE
                        if (!latticePeopleDrawable.isRunning) {
                            latticePeopleDrawable.start()
                        }
                    } else {
                        // 抬起事件的逻辑
                        iLog(this, "抬起")
                        // Permission is checked only on release, after start() has already sent
                        // asr.start; the request is made and stop() still follows.
                        if (!XXPermissions.isGranted(requireContext(), Manifest.permission.RECORD_AUDIO)){
                            askPermissions()
                        }
                        // The animation is hidden only if it was running; stop() then computes the
                        // held time and may play a clip.
                        if (latticePeopleDrawable.isRunning) {
                            latticePeopleDrawable.stop()
                            requireView().findViewById<ImageView>(R.id.lattice_people).visibility =
                                View.INVISIBLE
                        }
                        stop()
                    }
                } else {
                    if (pressed) {
                        // 按下事件的逻辑
                        iLog(this, "按下")
                        // Same press and release handling as the member branch above, used when
                        // the ad flag is off.
                        start()
                        requireView().findViewById<ImageView>(R.id.lattice_people).visibility =
                            View.VISIBLE
                        if (!latticePeopleDrawable.isRunning) {
                            latticePeopleDrawable.start()
                        }
                    } else {
                        // 抬起事件的逻辑
                        iLog(this, "抬起")
                        if (!XXPermissions.isGranted(requireContext(), Manifest.permission.RECORD_AUDIO)){
                            askPermissions()
                        }
                        if (latticePeopleDrawable.isRunning) {
                            latticePeopleDrawable.stop()
                            requireView().findViewById<ImageView>(R.id.lattice_people).visibility =
                                View.INVISIBLE
                        }
                        stop()
                    }
                }
            }

        requireView().findViewById<PressedListenerImageView>(R.id.animalVoice)
            .onPressedListener = { _, pressed ->
                adShow = SPUtil.getInstance().getBoolean("IsShowAD", false)

                if (adShow) {
                    if (vipGrade == null) {
                        startActivity(
                            Intent(
                                context,
                                OpenMemberActivity::class.java
                            )
                        )
                    } else if (vipGrade == 0) {
                        startActivity(Intent(context, OpenMemberActivity::class.java))
                    } else if (pressed) {
                        // 按下事件的逻辑
                        requireView().findViewById<TextView>(R.id.animalSpeak).text = "正在识别....."
                        requireView().findViewById<ImageView>(R.id.lattice_animal).visibility =
                            View.VISIBLE
                        if (!latticeAnimalDrawable.isRunning) {
                            latticeAnimalDrawable.start()
                        }
                    } else {
                        // 抬起事件的逻辑
                        if (!XXPermissions.isGranted(
                                requireContext(),
                                Manifest.permission.RECORD_AUDIO
                            )
                        ) {
                            // Without the permission no phrase is taken, so both phrase lists stay
                            // unchanged.
                            askPermissions()
                            requireView().findViewById<TextView>(R.id.animalSpeak).text =
                                "缺少权限....."
                        } else {
                            when (currentAnimal) {
                                AnimalType.cat -> {
                                    // Refilling an empty list first keeps the modulo below from
                                    // dividing by zero.
                                    if (catSaying.isEmpty()) {
                                        catSaying = arrayListOf(*AnimalResources.catSaying)
                                    }
                                    // Random.nextInt(0, Int.MAX_VALUE) is non-negative, so the
                                    // remainder is a valid index: with 7 phrases left and a draw
                                    // of 23, 23 % 7 = 2.
                                    val index =
                                        Random.nextInt(0, Int.MAX_VALUE) % catSaying.size
                                    requireView().findViewById<TextView>(R.id.animalSpeak).text =
                                        catSaying[index]
                                    catSaying.removeAt(index)
                                    // Rebuilding at three or fewer means a round from a full list
                                    // of 10 shows seven distinct phrases (10 down to 3) before the
                                    // list is rebuilt and repeats become possible.
                                    if (catSaying.size <= 3) {
                                        catSaying = arrayListOf(*AnimalResources.catSaying)
                                    }
                                }
                                AnimalType.dog -> {
                                    if (dogSaying.isEmpty()) {
                                        dogSaying = arrayListOf(*AnimalResources.dogSaying)
                                    }
                                    val index =
                                        Random.nextInt(0, Int.MAX_VALUE) % dogSaying.size
                                    requireView().findViewById<TextView>(R.id.animalSpeak).text =
                                        dogSaying[index]
                                    dogSaying.removeAt(index)
                                    if (dogSaying.size <= 3) {
                                        dogSaying = arrayListOf(*AnimalResources.dogSaying)
                                    }
                                }
                            }
                        }
                        // The view is made visible first and hidden only if the drawable was still
                        // running, so if the animation had already stopped the view stays visible.
                        requireView().findViewById<ImageView>(R.id.lattice_animal).visibility =
                            View.VISIBLE
                        if (latticeAnimalDrawable.isRunning) {
                            latticeAnimalDrawable.stop()
                            requireView().findViewById<ImageView>(R.id.lattice_animal).visibility =
                                View.INVISIBLE
                        }
                    }
                } else {
                    if (pressed) {
                        // 按下事件的逻辑
                        requireView().findViewById<TextView>(R.id.animalSpeak).text = "正在识别....."
                        requireView().findViewById<ImageView>(R.id.lattice_animal).visibility =
                            View.VISIBLE
                        if (!latticeAnimalDrawable.isRunning) {
                            latticeAnimalDrawable.start()
                        }
                    } else {
                        // 抬起事件的逻辑
                        if (!XXPermissions.isGranted(
                                requireContext(),
                                Manifest.permission.RECORD_AUDIO
                            )
                        ) {
                            askPermissions()
                            requireView().findViewById<TextView>(R.id.animalSpeak).text =
                                "缺少权限....."
                        } else {
                            when (currentAnimal) {
                                AnimalType.cat -> {
                                    if (catSaying.isEmpty()) {
                                        catSaying = arrayListOf(*AnimalResources.catSaying)
                                    }
                                    // Same selection as the member branch: show a random phrase,
                                    // remove it, rebuild the list at three or fewer.
                                    val index = Random.nextInt(0, Int.MAX_VALUE) % catSaying.size
                                    requireView().findViewById<TextView>(R.id.animalSpeak).text =
                                        catSaying[index]
                                    catSaying.removeAt(index)
                                    if (catSaying.size <= 3) {
                                        catSaying = arrayListOf(*AnimalResources.catSaying)
                                    }
                                }
                                AnimalType.dog -> {
                                    if (dogSaying.isEmpty()) {
                                        dogSaying = arrayListOf(*AnimalResources.dogSaying)
                                    }
                                    val index = Random.nextInt(0, Int.MAX_VALUE) % dogSaying.size
                                    requireView().findViewById<TextView>(R.id.animalSpeak).text =
                                        dogSaying[index]
                                    dogSaying.removeAt(index)
                                    if (dogSaying.size <= 3) {
                                        dogSaying = arrayListOf(*AnimalResources.dogSaying)
                                    }
                                }
                            }
                        }
                        requireView().findViewById<ImageView>(R.id.lattice_animal).visibility =
                            View.VISIBLE
                        if (latticeAnimalDrawable.isRunning) {
                            latticeAnimalDrawable.stop()
                            requireView().findViewById<ImageView>(R.id.lattice_animal).visibility =
                                View.INVISIBLE
                        }
                    }
                }
            }

        // The result of setBannerContainer is chained with a safe call, so showAd() is skipped
        // when it returns null or when adController is null.
        adController?.setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
            ?.showAd()
    }


    /**
     * Cancelling task and pausing first keep an earlier clip or its pending pause from overlapping
     * the new recording; clearing resultText makes stop() depend only on results from this press.
     */
    private fun start() {
        task?.cancel()
        playAudioService?.pause()
        resultText = null
        startRecordingTime = System.currentTimeMillis()
        // Parameters go as a JSON string; the data argument is null, so offset and length are 0.
        asr.send("asr.start", "{\"accept-audio-volume\": false}", null, 0, 0);
    }

    private fun stop() {
        // Example: a press at 10 000 ms and a release at 13 500 ms give 3 500, which becomes the
        // pause delay in playAnimalVoice.
        recordingDuration = System.currentTimeMillis() - startRecordingTime
        // 发送停止事件 停止录音
        asr.send("asr.stop", null, null, 0, 0);
        // resultText is cleared on each press and set by this recognition's "asr.partial" events,
        // so a release plays a sound only when something was recognised.
        if (null != resultText) {
            playAnimalVoice()
        }
    }

    /**
     * Events without params are ignored, and so is every event once the fragment is detached or
     * its view lacks the result TextView.
     */
    override fun onEvent(name: String?, params: String?, data: ByteArray?, offset: Int, length: Int) {
        eLog(this, "name:$name,params:$params\n,\ndata:$data,data:$data\n,offset:$offset\n,length:$length")
        params?.let { params ->
            if (view?.findViewById<TextView>(R.id.recognitionResult)==null) return
            if(!isAdded){
                return
            }
            // params must be a JSON object; any event whose params cannot be parsed throws
            // JSONException here.
            val json = JSONObject(params)
            when(name){
                "asr.ready"->{
                    dLog(this,"准备就绪")
                    requireView().findViewById<TextView>(R.id.recognitionResult).text="正在检测..."

                }
                "asr.begin"->{
                    dLog(this,"检测到第一句话说话开始")

                }
                "asr.end"->{
                    dLog(this,"检测到第一句话说话结束")
                }
                "asr.partial"->{
                    dLog(this,"识别结果")
                    var text: String? = null
                    try {
                        // Takes the first candidate of results_recognition; a missing key leaves
                        // text null. Each removeSuffix strips one comma, so "hi,," becomes "hi"
                        // after both calls.
                        text = json.getJSONArray("results_recognition")[0].toString().removeSuffix(",")
                    } catch (e: JSONException) {}
                    // Each partial event replaces resultText, so a later event without results
                    // resets it to null and stop() then plays nothing.
                    resultText = text?.removeSuffix(",")
                    requireView().findViewById<TextView>(R.id.recognitionResult).apply {
                        if (resultText==null) this.text="出错了"
                        else this.text=resultText
                    }

                }
                "asr.finish"->{
                    dLog(this," 一句话识别结束（可能含有错误信息）")
                    // Only codes 1, 2, 3, 6, 7 and 9 change the text; any other code leaves the
                    // current text shown.
                    val code = json.getInt("error");
                    requireView().findViewById<TextView>(R.id.recognitionResult).apply {
                        when (code) {
                            1 -> text = "网络超时"
                            2 -> text = "网络连接失败"
                            3 -> text = "音频错误"
                            6 -> text= "超时"
                            7 -> text = "没有检测到你说话，请避开嘈杂的环境等"
                            9 -> text = "缺少权限"
                        }

                    }

                }
                "asr.cancel"->{
                    dLog(this,"取消本次识别")
                }
                "asr.error"->{
                    dLog(this,"识别出错的提示音")
                }
                "asr.exit"->{
                    dLog(this,"识别结束，资源释放")
                }
            }
        }
    }

    private fun playAnimalVoice() {
        // Each branch's value is its last expression, so animalsGroup is the whole resource list
        // of the current animal.
        val animalsGroup = when (currentAnimal) {
            AnimalType.cat -> {
                when (recordingDuration) {
                    in 0..10000 -> {
                        AnimalResources.shortCatAudioDuration
                    }
                    in 10000..20000 -> {
                        AnimalResources.middleCatAudioDuration
                    }
                    else -> {
                        AnimalResources.longCatAudioDuration
                    }
                }
                AnimalResources.catResources
            }
            AnimalType.dog -> {
                when (recordingDuration) {
                    in 0..20000 -> {
                        AnimalResources.shortDogAudioDuration
                    }
                    else -> {
                        AnimalResources.longDogAudioDuration
                    }
                }
                AnimalResources.dogResources
            }
        }
        // A non-negative draw modulo the size gives the index: with 5 clips, a draw of 12 picks
        // index 2.
        val choice = Random.nextInt(0, Int.MAX_VALUE) % animalsGroup.size
        // Nothing plays if the service is not yet bound; the pause is still scheduled.
        playAudioService?.play(animalsGroup[choice], true)

        // 播放时长与录音时长一致，到时暂停
        val playTask = object : TimerTask() {
            override fun run() {
                playAudioService?.pause()
            }
        }
        task = playTask
        // Pauses recordingDuration ms later on the timer thread, so a 3 500 ms hold plays 3.5 s of
        // clip; storing it in task lets the next start() cancel it.
        timer.schedule(playTask, recordingDuration)
    }

    @Deprecated("")
    private fun translationText(text: String): Pair<AnimalBean, Int>? {
        val textLength = text.length
        val group = when (currentAnimal) {
            AnimalType.cat -> {
                // The ranges overlap at 15 and the first match wins, so a 15-character text counts
                // as short; for dogs, 20 is the last short length.
                when (textLength) {
                    in 0..15 -> {
                        AnimalResources.shortCatAudioDuration
                    }
                    in 15..25 -> {
                        AnimalResources.middleCatAudioDuration
                    }
                    else -> {
                        AnimalResources.longCatAudioDuration
                    }
                }
            }
            AnimalType.dog -> {
                when (textLength) {
                    in 0..20 -> {
                        AnimalResources.shortDogAudioDuration
                    }
                    else -> {
                        AnimalResources.longDogAudioDuration
                    }
                }
            }
        }
        val audio =
            group[Random.nextInt(0, Int.MAX_VALUE) % group.size]
        val animals = when (currentAnimal) {
            AnimalType.cat -> {
                AnimalResources.catResources
            }
            AnimalType.dog -> {
                AnimalResources.dogResources
            }
        }
        // Null when no bean in the current animal's list has the entry's id.
        val animalBean = animals.find { it.id == audio.first } ?: return null
        // ratio is length × 500: 12 characters give 6000, and with a second value of 2500 the
        // factor is 6000 / 2500 = 2 by integer division; if second is at least ratio, the factor
        // is 1.
        val ratio = textLength * 500
        return if (audio.second < ratio) {
            animalBean to (ratio / audio.second)
        } else {
            animalBean to 1
        }
    }

    /**
     * Recognition is cancelled before the listener is removed, so the cancel events still reach
     * onEvent while it is registered. The pause timer and the audio service are let go as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 销毁时取消识别
        asr.send("asr.cancel", "{}", null, 0, 0)
        // 卸载事件监听者
        asr.unregisterListener(this);
        // Cancelling drops any pending pause task.
        timer.cancel()
        // The callback is removed before unbinding, so the service holds no reference to this
        // fragment once it is gone.
        playAudioService?.removeCallBack(this)
        context?.unbindService(connection)
    }

    /**
     * Only completion is acted on; play, pause and resume need no reaction here.
     */
    override fun onAudioPlay(animal: AnimalBean) {

    }

    override fun onAudioPause() {

    }

    override fun onAudioResume() {

    }

    override fun onAudioCompletion() {
        if (--playCount <= 0) {
            playAudioService?.pause()
        }
    }


}
