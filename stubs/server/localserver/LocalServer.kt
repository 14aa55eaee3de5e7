// Stand-in for the app's servers, which this build cannot reach: one small HTTP server on
// 127.0.0.1 for the tests and the start. It keeps accounts in memory (verification codes it
// issues, as an SMS would, third-party accounts, deletion; vip stays 0 unless the host sets it),
// exchanges WeChat sign-in codes for tokens, answers the ad config that the host sets, and serves each sound clip as
// real audio (a WAV file) that it makes.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject

class LocalServer private constructor() {

    class User(val id: Long, var mobile: String?, var password: String?, val openid: String?, val type: String?) {
        @Volatile var vip = 0
        fun json(): JSONObject = JSONObject().put("id", id).put("vip", vip)
            .putOpt("mobile", mobile).putOpt("openid", openid).putOpt("type", type)
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    private val nextId = AtomicLong(1000)
    private val users = ConcurrentHashMap<Long, User>()
    private val codes = ConcurrentHashMap<String, String>()
    private val wechatCodes = ConcurrentHashMap<String, String>()
    /** How often each path was asked for, e.g. "/audio/dog/1.wav". */
    val hits = ConcurrentHashMap<String, Int>()
    /** The ad settings that the app is sent; the host may change them. */
    @Volatile var adConfig = adDefaults()

    /** Today's ad settings: no splash on return, a 5 s period, no membership gate. */
    fun adDefaults(): JSONObject = JSONObject().put("ad_splash_status", false).put("ad_spread_period", 5).put("IsShowAD", false)

    companion object {
        /** One server for the whole run, started on first use. */
        val shared: LocalServer by lazy { LocalServer().apply { start() } }
    }

    private fun start() {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
        server.start()
    }

    /** The code last sent to [mobile], as the SMS would show it. */
    fun codeFor(mobile: String): String? = codes[mobile]

    /** A phone account that is already there, as the host sets it up. */
    fun addUser(mobile: String, password: String) = User(nextId.incrementAndGet(), mobile, password, null, null).also(::add)

    fun userByMobile(mobile: String) = users.values.firstOrNull { it.mobile == mobile }

    fun userByOpenid(openid: String, type: String) = users.values.firstOrNull { it.openid == openid && it.type == type }

    /** The WeChat user [openid] agrees to sign in; the code WeChat hands the app. */
    fun authorizeWechat(openid: String): String {
        val code = "wx" + Random.nextLong(1L shl 40).toString(36)
        wechatCodes[code] = openid
        return code
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        hits.merge(path, 1, Int::plus)
        val query = form(exchange.requestURI.rawQuery)
        val body = form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        when {
            path.startsWith("/audio/") -> send(exchange, 200, "audio/wav", wav(path, query["ms"]?.toIntOrNull() ?: 1000))
            path == "/ytkapplicaton/anYouHuafanyi" -> json(exchange, adConfig)
            path == "/sns/oauth2/access_token" -> json(exchange, wechatToken(query["code"]))
            path.startsWith("/user/") -> json(exchange, account(path.removePrefix("/user/"), body))
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun account(call: String, form: Map<String, String>): JSONObject {
        val mobile = form["mobile"].orEmpty()
        val password = form["password"].orEmpty()
        val openid = form["openid"].orEmpty()
        val type = form["type"].orEmpty()
        return when (call) {
            "code" -> if (mobile.matches(Regex("1\\d{10}"))) {
                codes[mobile] = Random.nextInt(100000, 1000000).toString()
                answer(200, "OK")
            } else answer(400, "手机号格式错误")
            "register" -> when {
                codes[mobile] == null || codes[mobile] != form["code"] -> answer(401, "验证码错误")
                userByMobile(mobile) != null -> answer(402, "该手机号已注册")
                password.isEmpty() -> answer(400, "密码不能为空")
                else -> {
                    codes.remove(mobile)
                    add(User(nextId.incrementAndGet(), mobile, password, null, null))
                    answer(200, "OK")
                }
            }
            "password" -> {
                val user = userByMobile(mobile)
                when {
                    codes[mobile] == null || codes[mobile] != form["code"] -> answer(401, "验证码错误")
                    user == null -> answer(404, "账号不存在")
                    else -> {
                        codes.remove(mobile)
                        user.password = password
                        answer(200, "OK")
                    }
                }
            }
            "login" -> userByMobile(mobile)?.takeIf { it.password == password }
                ?.let { answer(200, "OK").put("data", it.json()) } ?: answer(401, "账号或密码错误")
            "checkRegister" -> answer(200, "OK").put("data", if (userByOpenid(openid, type) != null) "1" else "0")
            "thirdRegister" -> if (userByOpenid(openid, type) != null) answer(700, "账号已注册") else {
                add(User(nextId.incrementAndGet(), null, null, openid, type))
                answer(200, "OK")
            }
            "thirdLogin" -> userByOpenid(openid, type)?.let { answer(200, "OK").put("data", it.json()) }
                ?: answer(404, "账号不存在")
            "writeOff" -> if (users.remove(form["id"]?.toLongOrNull()) != null) answer(200, "OK") else answer(404, "账号不存在")
            else -> answer(404, "未知接口")
        }
    }

    private fun add(user: User) {
        users[user.id] = user
    }

    private fun answer(ret: Int, msg: String) = JSONObject().put("ret", ret).put("msg", msg)

    private fun wechatToken(code: String?): JSONObject {
        val openid = code?.let { wechatCodes.remove(it) }
            ?: return JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
        return JSONObject().put("access_token", "token_" + Random.nextLong(1L shl 40).toString(36))
            .put("expires_in", 7200).put("openid", openid).put("scope", "snsapi_userinfo")
    }

    /**
     * A mono 16-bit 8 kHz WAV of [millis] ms: barks (short falling bursts) for dogs, a gliding
     * meow for cats, a low call for the zoo.
     */
    private fun wav(path: String, millis: Int): ByteArray {
        val rate = 8000
        val samples = rate * millis / 1000
        val kind = path.split('/').getOrNull(2)
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        var phase = 0.0
        for (i in 0 until samples) {
            val t = i.toDouble() / rate
            val (frequency, envelope) = when (kind) {
                "dog" -> (t % 0.4).let { 500 - 600 * it to if (it < 0.15) exp(-it * 20) else 0.0 }
                "cat" -> (t / (millis / 1000.0)).let { 600 + 300 * sin(PI * it) to sin(PI * it) }
                else -> 180 + 40 * sin(2 * PI * 3 * t) to 0.8
            }
            phase += 2 * PI * frequency / rate
            pcm.putShort((sin(phase) * envelope * 12000).toInt().toShort())
        }
        val out = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        out.write(header.array())
        out.write(pcm.array())
        return out.toByteArray()
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(exchange: HttpExchange, json: JSONObject) =
        send(exchange, 200, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
