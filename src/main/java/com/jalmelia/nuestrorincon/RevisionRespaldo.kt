/*
 * A periodic JobScheduler job that, on a worker thread, checks notices, re-registers the push
 * token if needed and runs the background update check. programar schedules it once under id 11,
 * and it needs any network and persists across reboots.
 */
package com.jalmelia.nuestrorincon

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

// Revisión de los avisos cada ~15 minutos con el sistema.
class RevisionRespaldo : JobService() {

  override fun onStartJob(params: JobParameters): Boolean {
    // Each step is wrapped on its own, so a failure in one does not skip the next. jobFinished
    // with false marks the run as done without asking for a retry.
    Thread {
      runCatching { Avisos.revisar(this) }
      runCatching { MensajeroFCM.registrar(this) }
      runCatching { Actualizador.revisarEnFondo(this) }
      jobFinished(params, false)
    }.start()
    // Returning true tells the system that work is still running on the thread.
    return true
  }

  /**
   * Returning true asks the system to reschedule the job if it is stopped early.
   */
  override fun onStopJob(params: JobParameters): Boolean = true

  companion object {
    private const val TRABAJO = 11

    fun programar(ctx: Context) {
      val sched = ctx.getSystemService(JobScheduler::class.java)
      // An existing pending job is left as it is, so repeated calls do not replace its schedule.
      if (sched.getPendingJob(TRABAJO) != null) return
      runCatching {
        sched.schedule(
          JobInfo.Builder(TRABAJO, ComponentName(ctx, RevisionRespaldo::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60 * 1000) // mínimo que permite el sistema (~15 min)
            .setPersisted(true)           // reanuda el horario tras reiniciar el teléfono
            .build()
        )
      }
    }
  }
}
