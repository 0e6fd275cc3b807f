/*
 * Nothing is asserted. The run fails only if a step throws, for example when the target folder
 * does not exist for the output stream. The order of steps matters: first wait for idle so the
 * first composition has settled, then walk the semantics tree, then draw the window. The texts are
 * printed parent first and then children in tree order, and the image path is printed last.
 */
package com.oblaro.controltarjetas

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric plays Android's part, starts MainActivity, prints the
 * texts of the first screen and writes a picture of it to target/inicio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    /**
     * Launches MainActivity before the test body runs.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        app.waitForIdle()
        // Recurses depth first: a node's own Text values come first, then each child's in order.
        // The unmerged tree keeps texts that merging would fold into a parent.
        fun textos(nodo: SemanticsNode): List<String> =
            nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + nodo.children.flatMap(::textos)
        textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val vista = app.activity.window.decorView
        // The bitmap is sized to the decor view as laid out, in ARGB_8888.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        // Real pixels come out only because the class asks for Robolectric's NATIVE graphics mode.
        vista.draw(Canvas(imagen))
        // PNG is lossless, so the quality of 100 has no effect. use closes the stream even if
        // compress throws.
        File("target/inicio.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/inicio.png")
    }
}
