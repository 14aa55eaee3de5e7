/*
 * Turns fixed clip tables into the dog, cat and zoo sound lists, each clip becoming an AnimalBean
 * with a server URL, an image and its id. It also sorts the dog and cat clips into id-to-length
 * arrays by duration; the two saying arrays are plain phrase lists.
 */
package com.valrobex.gouyu

import com.renlalio.baselibrary.BaseConstant
import com.valrobex.gouyu.bean.AnimalBean

/**
 * The sound library and the translator's phrases. Each clip lives on the app's server at
 * /audio/<kind>/<id>.wav, its length in milliseconds in the query; ids are unique across dogs,
 * cats and the zoo.
 */
object AnimalResources {

    private class Clip(val id: Int, val name: String, val millis: Int)

    private val dogClips = listOf(
        Clip(1, "开心", 1200), Clip(2, "兴奋", 1800), Clip(3, "生气", 2400), Clip(4, "警告", 3000),
        Clip(5, "饿了", 1500), Clip(6, "撒娇", 2200), Clip(7, "孤独", 3600), Clip(8, "害怕", 1000),
        Clip(9, "欢迎", 2800), Clip(10, "召唤", 4000)
    )
    private val catClips = listOf(
        Clip(101, "打招呼", 900), Clip(102, "撒娇", 1400), Clip(103, "生气", 2600), Clip(104, "饿了", 1700),
        Clip(105, "呼噜", 3500), Clip(106, "警惕", 1100), Clip(107, "求关注", 2300), Clip(108, "发情", 4200),
        Clip(109, "满足", 3000), Clip(110, "害怕", 800)
    )
    private val zooClips = listOf(
        Clip(201, "狮子", 2500), Clip(202, "老虎", 2200), Clip(203, "大象", 3000), Clip(204, "猴子", 1600),
        Clip(205, "马", 1800), Clip(206, "牛", 2000), Clip(207, "羊", 1200), Clip(208, "猪", 1400),
        Clip(209, "公鸡", 1900), Clip(210, "鸭子", 1000), Clip(211, "青蛙", 900), Clip(212, "狼", 3200)
    )

    /**
     * For dog clip 3 the URL is serverUrl + "/audio/dog/3.wav?ms=2400", and the id is also passed
     * as the last argument.
     */
    private fun beans(kind: String, img: Int, clips: List<Clip>) = clips.map {
        AnimalBean(it.name, "${BaseConstant.serverUrl}/audio/$kind/${it.id}.wav?ms=${it.millis}", img, it.id)
    }.toTypedArray()

    /**
     * Keeps the clips whose length lies in range, as id-to-milliseconds pairs in table order.
     */
    private fun durations(clips: List<Clip>, range: IntRange) =
        clips.filter { it.millis in range }.map { it.id to it.millis }.toTypedArray()

    val dogResources = beans("dog", R.mipmap.ic_dog, dogClips)
    val catResources = beans("cat", R.mipmap.ic_cat, catClips)
    val zooResources = beans("zoo", R.mipmap.ic_launcher, zooClips)

    /**
     * The dog ranges meet at 2000 and 2001, so each clip lands in exactly one bucket: ids 1, 2, 5
     * and 8 are short, and the other six are long.
     */
    val shortDogAudioDuration = durations(dogClips, 0..2000)
    val longDogAudioDuration = durations(dogClips, 2001..Int.MAX_VALUE)
    /**
     * Cat clips split three ways: 101, 102, 106 and 110 are short, 104 and 107 are middle, and
     * 103, 105, 108 and 109 are long.
     */
    val shortCatAudioDuration = durations(catClips, 0..1500)
    val middleCatAudioDuration = durations(catClips, 1501..2500)
    val longCatAudioDuration = durations(catClips, 2501..Int.MAX_VALUE)

    val dogSaying = arrayOf(
        "主人，我好想你！", "快带我出去玩吧！", "我饿了，该开饭了。", "有陌生人来了，我在保护你！",
        "摸摸我的头嘛。", "这个球快扔给我！", "我今天很乖哦。", "不要丢下我一个人。",
        "我闻到好吃的了！", "你回来啦，太开心了！"
    )
    val catSaying = arrayOf(
        "铲屎的，开饭了。", "别碰我，我要睡觉。", "给我开罐头。", "我才不是想你呢。",
        "陪我玩逗猫棒吧。", "这个箱子是我的了。", "把门打开，我要出去。", "摸摸下巴，那里最舒服。",
        "你挡住我晒太阳了。", "我今天心情不错，喵。"
    )
}
