package kr.co.sysavan.anicommon

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import kr.co.sysavan.NativeCalls
import kr.co.sysavan.cartown.Game
import kr.co.sysavan.movieplayer.MovieView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The native side drives MoviePlayerProxy's static entry points while the game runs. */
@RunWith(RobolectricTestRunner::class)
class MoviePlayerProxyTest {
    private val players = ArrayList<MediaPlayer>()
    private lateinit var game: ActivityController<out Activity>
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** GameActivity's placeholder behind the GL view, which initSdks hands to both proxies. */
    private fun placeHolder() = CameraProxy.mPlaceHolder.get()!!

    @Before
    fun setUp() {
        // Every source prepares with a 3000 ms duration and no delay, which gives the 3000 in the
        // awaited calls.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Keeps every player created, so players.last() is the current one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Kept so that tests can pause and resume the activity.
        game = Game.launch()
        NativeCalls.clear()
    }

    @After
    fun tearDown() {
        // Releases the player and its view even when a test fails partway.
        MoviePlayerProxy.endMoviePlayer()
        looper.idle()
    }

    /**
     * Writes a zip named .npk into filesDir, with each entry holding size zero bytes. Each call
     * overwrites the previous file.
     */
    private fun npk(vararg entries: Pair<String, Int>): File {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "movie.npk")
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for ((name, size) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(ByteArray(size))
            }
        }
        return file
    }

    @Test
    fun movieJob() {
        MoviePlayerProxy.startMoviePlayer()
        MoviePlayerProxy.setViewMode(MovieView.MODE_FILL)
        MoviePlayerProxy.loadMovie("https://localhost/intro.mp4")
        // false means this is not a reopen, 0 is the start position, and 3000 is the duration set
        // in setUp.
        NativeCalls.await("nativeNotifyOnPrepareComplete(false, 0, 3000)")
        assertTrue(placeHolder().getChildAt(0) is MovieView)
        assertEquals(DataSource.toDataSource("https://localhost/intro.mp4"), shadowOf(players.last()).dataSource)

        MoviePlayerProxy.play()
        // Advancing the clock by 1000 ms makes the playing info report position 1000.
        looper.idleFor(Duration.ofMillis(1000))
        NativeCalls.await("nativeNotifyOnPlayingInfo(true, 1000, 3000)")
        MoviePlayerProxy.pause()
        looper.idle()
        assertFalse(players.last().isPlaying)
        // Seeking to 2500 of 3000 and then playing for 600 ms passes the end, so completion is
        // reported.
        MoviePlayerProxy.seek(2500)
        MoviePlayerProxy.play()
        looper.idleFor(Duration.ofMillis(600))
        NativeCalls.await("nativeNotifyOnMoviePlayerComplete()")

        NativeCalls.clear()
        // An asset path that includes the "assets/" prefix.
        MoviePlayerProxy.loadMovie("assets/movie/placeholder.mp4")
        NativeCalls.await("nativeNotifyOnPrepareComplete(false, 0, 3000)")

        NativeCalls.clear()
        // The 16-byte intro.png entry is sent as the screenshot, and intro.mp4 is played.
        MoviePlayerProxy.loadMovieNPK(npk("intro.mp4" to 64, "intro.png" to 16).path, "intro.mp4", "intro.png")
        NativeCalls.await("nativeNotifyOnScreenShotReceived([16 bytes])")
        NativeCalls.await("nativeNotifyOnPrepareComplete(false, 0, 3000)")

        MoviePlayerProxy.endMoviePlayer()
        looper.idle()
        assertEquals(0, placeHolder().childCount)
        // The whole job reports no error event.
        assertFalse(NativeCalls.all().contains("Error"))
    }

    /** http and https stream, anything else is an asset (with or without "assets/"); a failed open is an error event. */
    @Test
    fun pathKinds() {
        MoviePlayerProxy.startMoviePlayer()
        MoviePlayerProxy.loadMovie("http://localhost/a.mp4")
        looper.idle()
        assertEquals(DataSource.toDataSource("http://localhost/a.mp4"), shadowOf(players.last()).dataSource)
        // A path with no scheme and no "assets/" prefix still opens as an asset.
        MoviePlayerProxy.loadMovie("movie/placeholder.mp4")
        NativeCalls.await("nativeNotifyOnPrepareComplete(false, 0, 3000)")
        assertFalse(NativeCalls.all().contains("Error"))
        // The scheme check is case-sensitive: "HTTP" is taken as an asset path and fails to open.
        MoviePlayerProxy.loadMovie("HTTP://localhost/a.mp4")
        NativeCalls.await("nativeNotifyOnMoviePlayerError()")

        NativeCalls.clear()
        // An archive that lacks the named movie entry gives an error event.
        MoviePlayerProxy.loadMovieNPK(npk("other.mp4" to 8).path, "intro.mp4", "intro.png")
        NativeCalls.await("nativeNotifyOnMoviePlayerError()")
    }

    /** Pausing the activity releases the player; resuming reopens the movie where it was and plays on. */
    @Test
    fun activityPauseAndResume() {
        MoviePlayerProxy.startMoviePlayer()
        MoviePlayerProxy.loadMovie("https://localhost/intro.mp4")
        MoviePlayerProxy.play()
        looper.idleFor(Duration.ofMillis(1000))
        val first = placeHolder().getChildAt(0)
        // Calls are cleared before resuming, so only the reopen after resume is seen.
        game.pause()
        NativeCalls.clear()
        game.resume()
        // Waits on a prefix only, because the resume position varies.
        val calls = NativeCalls.await("nativeNotifyOnPrepareComplete(true, ")
        val position = Regex("PrepareComplete\\(true, (\\d+), 3000\\)").find(calls)!!.groupValues[1].toInt()
        // The position must be close to the 1000 ms played before the pause.
        assertTrue(calls, position in 500..1000)
        assertTrue(players.last().isPlaying)
        // Resuming builds a new view instead of reusing the old one.
        assertTrue(placeHolder().getChildAt(0) !== first)
    }

    /** View modes 0 fit, 1 fill, 2 stretch place a 1280x720 video in an 800x600 view. */
    @Test
    fun viewModes() {
        MoviePlayerProxy.startMoviePlayer()
        looper.idle()
        val view = placeHolder().getChildAt(0) as MovieView
        // A 16:9 video shown in a 4:3 view.
        view.setVideoSize(1280, 720)
        val frames = (0..2).map { mode ->
            MoviePlayerProxy.setViewMode(mode)
            looper.idle()
            // Measures and lays out at 800x600 directly, so the result does not depend on the
            // screen.
            view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 800, 600)
            val surface = view.getSurfaceView()!!
            listOf(surface.left, surface.top, surface.right, surface.bottom)
        }
        // Fit: a width of 800 scales the height to 450, which is centred with 75 above and below.
        assertEquals(listOf(0, 75, 800, 525), frames[0])
        // Fill: a height of 600 scales the width to 1066, which is centred from -133 to 933.
        assertEquals(listOf(-133, 0, 933, 600), frames[1])
        // Stretch fills the whole view, ignoring the aspect ratio.
        assertEquals(listOf(0, 0, 800, 600), frames[2])
    }
}
