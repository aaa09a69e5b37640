/*
 * Decides whether this app, acting as the integration side, may run backup, and keeps that
 * decision current. Construction publishes DENIED or GRANTED, depending on whether the competitor
 * package is reported installed, on a subject seeded with UNKNOWN. It then registers two receivers
 * on the given context. The stop-backup receiver can later switch the status to DENIED, and the
 * package-removed receiver can switch it back to GRANTED. Subscribers therefore receive the latest
 * status as the competitor is installed, announces itself or is removed.
 */
package com.evsatro.cloudikecontacts.core.competition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.util.isPackageInstalled
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.BehaviorSubject

class IntegrationCompetitionAnalyzer(private val context: Context) : CompetitionAnalyzer {

    /**
     * Seeded with UNKNOWN so a subscriber gets a value at once; the init block replaces it before
     * construction returns.
     */
    override val competitionSubj = BehaviorSubject.createDefault(CompetitionStatus.UNKNOWN)
    private val competitionReceiver = CompetitionBroadcastReceiver()
    private val packageRemovedReceiver = PackageRemovedReceiver()

    init {
        Logger.main().i(TAG, "Competing as Integration")
        Logger.main().v(TAG, "Another app package is ${ContactManager.competitorPackageName}")

        if (
            isPackageInstalled(
                ContactManager.competitorPackageName,
                context.packageManager
            )
        ) {
            Logger.main().i(TAG, "Standalone app is installed, turning off backup. Competitor pkg: '${ContactManager.competitorPackageName}'")
            competitionSubj.onNext(CompetitionStatus.DENIED)
        } else {
            Logger.main().i(TAG, "There is no competitor installed, backup allowed to run. Setting up broadcast receiver. Competitor pkg: '${ContactManager.competitorPackageName}'")
            competitionSubj.onNext(CompetitionStatus.GRANTED)
        }

        // Package broadcasts carry a package: data URI, and a filter without a data scheme only
        // matches intents that have no data, so this scheme is needed for the receiver to fire.
        val packageRemovedIntentFilter = IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply {
            addDataScheme("package")
        }

        // Both receivers are registered in either branch, so the status can change in both
        // directions after construction.
        context.registerReceiver(packageRemovedReceiver, packageRemovedIntentFilter)
        context.registerReceiver(competitionReceiver, IntentFilter(ACTION_STOP_BACKUP))
    }

    /**
     * Handles the broadcast sent by StandaloneCompetitionAnalyzer; it can only move the status to
     * DENIED.
     */
    inner class CompetitionBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_STOP_BACKUP) {
                // This is the explicit target package the sender set with setPackage; an intent
                // sent without one yields null here.
                val destinationPackageName = intent.getPackage()
                Logger.main().i(TAG, "Action StopBackup received from Standalone competitor (sent to package '$destinationPackageName')")
                val isActionForThisApp: Boolean = when {
                    destinationPackageName == null -> {
                        Logger.main().e(TAG, "Destination package id is null. Some app sent malformed" +
                                " intent. Ignoring...")
                        false
                    }
                    destinationPackageName == context.packageName -> {
                        Logger.main().i(TAG, "Destination package id matches this app '${context.packageName}'." +
                                " Proceeding...")
                        true
                    }
                    else -> {
                        Logger.main().w(TAG, "Destination package id doesn't match this app" +
                                " '${context.packageName}'. Ignoring...")
                        false
                    }
                }
                // Even a correctly addressed request takes effect only when the competitor package
                // is reported installed; otherwise the status stays as it was.
                if (isActionForThisApp) {
                    if (
                        isPackageInstalled(
                            ContactManager.competitorPackageName,
                            context.packageManager
                        )
                    ) {
                        competitionSubj.onNext(CompetitionStatus.DENIED)
                    } else {
                        Logger.main().w(TAG, "Standalone competitor '${ContactManager.competitorPackageName}'" +
                                " is not installed. Ignoring...")
                    }
                }
            }
        }
    }

    /**
     * Moves the status back to GRANTED once the competitor package is removed for good.
     */
    inner class PackageRemovedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                Logger.main().i(TAG, "Action PackageRemoved received for '${intent.dataString}'")
                // For this action dataString has the form package:<name>, so the competitor is
                // matched against the whole URI string.
                if (intent.dataString == "package:${ContactManager.competitorPackageName}") {
                    // EXTRA_REPLACING is true when the removal is part of an update; missing
                    // extras give null and a missing key gives false, and both count as a real
                    // uninstall here.
                    if (intent.extras?.getBoolean(Intent.EXTRA_REPLACING, false) != true) {
                        Logger.main().i(TAG, "Standalone app was uninstalled. Allowing backup to run.")
                        competitionSubj.onNext(CompetitionStatus.GRANTED)
                    } else {
                        Logger.main().i(TAG, "Standalone app was just updated")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "CnIntegrCompAnalyzer"
        /**
         * StandaloneCompetitionAnalyzer uses this same constant as the action of the broadcast it
         * sends, so both sides must agree on it.
         */
        const val ACTION_STOP_BACKUP = "com.evsatro.cloudikecontacts.Competition.StopBackup"
    }
}
