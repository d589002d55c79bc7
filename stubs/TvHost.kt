// Stand-in for an Android TV, which isn't here: Robolectric hosts the app. Starts the Google
// stand-in on 127.0.0.1:8081, points the app at it (karaoke.google), launches MainActivity as the
// launcher does, prints the remote page's URL, keeps the main looper running so the TV follows the
// phone page, and saves the TV screen to target/tv.png every 2 s, until stopped (Ctrl-C).
// The terminal is the TV's remote control: type up, down, left, right, ok or back and Enter.
// The player's WebView is Robolectric's shadow, so no video plays. Started by README's command.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import com.melravia.karaoke.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHost {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test fun run() {
        GoogleStandIn(File("stubs/catalogue.json")).start(8081)
        System.setProperty("karaoke.google", "http://127.0.0.1:8081")
        val tv = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tv.window.decorView.viewRootImpl.touchModeChanged(false) // a TV has no touchscreen
        val token = tv.getSharedPreferences("remote", 0).getString("token", null)
        println("\nTV stand-in running. Phone remote: http://127.0.0.1:8080/?t=$token")
        println("Google sign-in page (stand-in): http://127.0.0.1:8081/device")
        println("TV screen: target/tv.png. TV remote: type up/down/left/right/ok/back + Enter. Stop: Ctrl-C\n")

        val typed = LinkedBlockingQueue<Int>()
        thread(isDaemon = true) {
            runCatching { File("/dev/tty").bufferedReader().lineSequence().forEach { line -> keys[line.trim()]?.let(typed::add) } }
        }
        val looper = shadowOf(Looper.getMainLooper())
        var shotAt = 0L
        while (true) {
            typed.poll()?.let { code ->
                tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                shotAt = 0
            }
            // Unlike on a device, the main looper runs only here, advancing Robolectric's clock by
            // 20 ms per pass, so the app's handlers and animations move only in these steps.
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            if (System.currentTimeMillis() - shotAt > 2000) {
                val root = tv.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                File("target/tv.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shotAt = System.currentTimeMillis()
            }
        }
    }
}
