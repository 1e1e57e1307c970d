/*
 * Runs a periodic WorkManager job that refreshes all widgets, starts listening for cell location
 * changes, refreshes the status bar notification when it is enabled, and then runs
 * UpdatingWeatherInfoWork. The companion enqueues the job under one unique name with a 15 minute
 * period and a connected-network constraint. start replaces an existing schedule, startIfNotYet
 * keeps an existing one, and cancel removes the job by the same name. The cell listener is kept in
 * a companion field, so it outlives single runs for as long as the process lives.
 */
package ru.privara.privara.service.weather_periodic_update.background_updating

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import ru.privara.privara.PreferencesManager
import ru.privara.privara.service.GMWidgetService
import ru.privara.privara.service.RefreshNotificationManager
import ru.privara.privara.service.weather_periodic_update.UpdatingWeatherInfoWork
import ru.privara.gmutils.cell.CellUtils

class PeriodicWeatherRefreshWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        GMWidgetService.updateAllWidgets(applicationContext, true)

        val telManager = applicationContext
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Cell location listening needs coarse location. Without it this step is skipped and the
        // rest still runs. One listener serves all runs, so it is registered only once.
        if (applicationContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED && cellListener == null) {

            try {
                val listener = object : PhoneStateListener() {
                    override fun onCellLocationChanged(location: CellLocation) {
                        CellUtils.sendCellInfo(applicationContext, location, null,
                            "cell changed")
                        super.onCellLocationChanged(location)
                    }
                }
                telManager.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION)
                // The field is set only after listen returns. If registration throws, the field
                // stays null and the next run that has the permission tries again.
                cellListener = listener
            } catch (e: Exception) {
                // A failure here is only logged, and the notification and weather steps below
                // still run.
                e.printStackTrace()
            }
        }

        if (PreferencesManager.getInstance().isEnableStatusBarNotification) {
            RefreshNotificationManager.updateNotification(applicationContext)
        }

        UpdatingWeatherInfoWork.run(applicationContext)

        // Success is returned whatever the steps above did, so WorkManager never retries a run.
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "PeriodicWeatherRefreshWorker"

        /** The cell listener registered by the first run that had the permission. */
        private var cellListener: PhoneStateListener? = null

        @JvmStatic
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
        }

        @JvmStatic
        fun start(context: Context) {
            // CANCEL_AND_REENQUEUE cancels the existing work and enqueues this request, so the
            // period restarts from this call.
            enqueue(context, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)
        }

        @JvmStatic
        fun startIfNotYet(context: Context) {
            // KEEP ignores this request when work with this name already exists, so repeated calls
            // do not reset the period.
            enqueue(context, ExistingPeriodicWorkPolicy.KEEP)
        }

        private fun enqueue(context: Context, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy): UUID {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the smallest period WorkManager accepts for periodic work.
            val periodicRequest =  PeriodicWorkRequest.Builder(
                PeriodicWeatherRefreshWorker::class.java,
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    existingPeriodicWorkPolicy,
                    periodicRequest
                )

            // This is the id of the request just built. Under KEEP, when work already exists, the
            // id names a request that was never scheduled.
            return periodicRequest.id
        }
    }
}
