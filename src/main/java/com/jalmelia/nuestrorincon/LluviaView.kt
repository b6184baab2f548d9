/*
 * Shows a timed full-screen overlay in which 46 emoji drops drift across a dim veil while a
 * pulsing heart, the given name and a fixed line of text sit in the centre. A linear ValueAnimator
 * moves t from 0 to 6 seconds and redraws on each frame, and onDraw works out every position, size
 * and alpha from t alone. The overlay ends once, through terminar, either when the animation ends
 * or on a tap, and then calls alTerminar.
 */
package com.jalmelia.nuestrorincon

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin

// Vista a pantalla completa: corazones y flores cayendo + "está pensando en ti".
@SuppressLint("ViewConstructor")
class LluviaView(
    context: Context,
    private val nombre: String,
    private val alTerminar: () -> Unit
) : View(context) {

    private data class Gota(
        val x: Float, val tam: Float, val retraso: Float, val dura: Float,
        val giro: Float, val emoji: String
    )

    private val emojis = listOf("💗", "💕", "❤️", "💖", "💞", "🌸", "💓", "✨")
    /**
     * Each drop's values come from its index, so every run looks the same; for example i=3 gives
     * x=0.119, tam=39, retraso=0.39, dura=4.07 and giro=12.
     */
    private val gotas: List<Gota> = List(46) { i ->
        Gota(
            x = ((i * 37.3f) % 100f) / 100f,
            tam = 18f + (i * 7 % 26),
            retraso = (i * 0.13f) % 2.6f,
            dura = 3.2f + (i * 0.29f) % 1.8f,
            giro = (i % 5 - 2) * 12f,
            emoji = emojis[i % emojis.size]
        )
    }

    /**
     * total is the length of the effect in seconds, and anim turns it into 6000 ms.
     */
    private val total = 6f
    private var t = 0f
    private val dp = resources.displayMetrics.density
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
        setShadowLayer(8f * dp, 0f, 2f * dp, Color.argb(140, 60, 10, 40))
    }
    private var terminado = false

    private val anim = ValueAnimator.ofFloat(0f, total).apply {
        duration = (total * 1000).toLong()
        interpolator = LinearInterpolator()
        // With a linear interpolator, t equals the seconds elapsed.
        addUpdateListener { t = it.animatedValue as Float; invalidate() }
    }

    init {
        setOnClickListener { terminar() } // tocarla la cierra antes
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        anim.start()
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = terminar()
        })
    }

    private fun terminar() {
        // The guard is needed because anim.cancel() also delivers onAnimationEnd, which calls
        // terminar again. Without it, alTerminar would run twice.
        if (terminado) return
        terminado = true
        anim.cancel()
        alTerminar()
    }

    // Fades: entra 0.5s, sale 0.9s antes del final.
    private fun opacidad(): Float = when {
        // Fades in over the first 0.5 s and out over the last 0.9 s; for example t=0.25 gives 0.5
        // and t=5.55 gives 0.5. maxOf keeps the value at zero or above.
        t < 0.5f -> t / 0.5f
        t > total - 0.9f -> maxOf(0f, (total - t) / 0.9f)
        else -> 1f
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val v = opacidad()

        // Velo oscuro suave.
        canvas.drawColor(Color.argb((95 * v).toInt(), 21, 6, 18))

        // Lluvia
        for (g in gotas) {
            // tl is the drop's own progress from 0 to 1, and drops outside that window are
            // skipped; for i=3 at t=2.42, tl is about 0.5.
            val tl = (t - g.retraso) / g.dura
            if (tl <= 0f || tl >= 1f) continue
            val f = 1f - tl
            // Ease-out: cae=1-(1-tl)², so a drop moves fast at first and then slows. y goes from
            // 60dp below the bottom edge at tl=0 to 0.15h above the top at tl=1.
            val cae = 1f - f * f
            val y = (h + 60f * dp) - cae * (h * 1.15f)
            // giro is used as a phase offset for the ±10dp sway here and as degrees for the
            // rotation below.
            val x = g.x * w + sin((tl * 6f) + g.giro) * 10f * dp
            // A drop grows from 60% to 115% of its base size over its life.
            pincel.textSize = g.tam * dp * (0.6f + 0.55f * tl)
            // A drop reaches full alpha by tl=0.125 and then fades to 20% by the end, all scaled
            // by v; for example tl=0.5 gives 153 when v=1.
            pincel.alpha = (255f * minOf(1f, tl * 8f) * (1f - tl * 0.8f) * v).toInt()
            // save and restore keep each rotation limited to its own drop.
            canvas.save()
            canvas.rotate(g.giro * tl, x, y)
            canvas.drawText(g.emoji, x, y, pincel)
            canvas.restore()
        }

        // Corazón central (latido) + textos
        val cx = w / 2f
        val cy = h / 2f
        // The heart beats at 1.1 Hz. Negative sine values are clipped, so it swells by up to 12%
        // for half of each cycle and rests at its base size for the other half.
        val lat = 1f + 0.12f * maxOf(0f, sin(t * 2f * Math.PI * 1.1).toFloat())
        // The heart grows from 40% to full size over the first 0.7 s.
        val sube = minOf(1f, t / 0.7f)
        pincel.alpha = (255 * v).toInt()
        pincel.textSize = 104f * dp * lat * (0.4f + 0.6f * sube)
        canvas.drawText("💗", cx, cy - 10f * dp, pincel)
        texto.alpha = (255 * v).toInt()
        // The typeface is set on every frame because the one paint switches between two styles.
        texto.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
        texto.textSize = 32f * dp
        canvas.drawText(nombre, cx, cy + 56f * dp, texto)
        texto.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        texto.textSize = 18f * dp
        canvas.drawText("está pensando en ti", cx, cy + 86f * dp, texto)
    }
}
