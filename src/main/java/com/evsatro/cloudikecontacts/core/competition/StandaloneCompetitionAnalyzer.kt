/*
 * Decides backup status for the standalone side of the competition, once, at construction. If the
 * competitor package is reported installed, it first sends that package an explicit stop-backup
 * broadcast, which IntegrationCompetitionAnalyzer listens for. In both branches the subject,
 * seeded with UNKNOWN, then moves to GRANTED. No receivers are registered, so the status does not
 * change after construction.
 */
package com.evsatro.cloudikecontacts.core.competition

import android.content.Context
import android.content.Intent
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.util.isPackageInstalled
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.BehaviorSubject

class StandaloneCompetitionAnalyzer(private val context: Context) : CompetitionAnalyzer {

    override val competitionSubj = BehaviorSubject.createDefault(CompetitionStatus.UNKNOWN)

    init {
        Logger.main().i(TAG, "Competing as Standalone")
        Logger.main().v(TAG, "Another app package is ${ContactManager.competitorPackageName}")

        if (
            isPackageInstalled(
                ContactManager.competitorPackageName,
                context.packageManager
            )
        ) {
            Logger.main().i(TAG, "Integration app is installed, sending action to it to stop backup. " +
                    "Competitor pkg: '${ContactManager.competitorPackageName}'")

            // setPackage makes the broadcast explicit, and the integration receiver ignores
            // intents that have no target package or are addressed to another one.
            Intent().run {
                action = IntegrationCompetitionAnalyzer.ACTION_STOP_BACKUP
                setPackage(ContactManager.competitorPackageName)
                context.sendBroadcast(this)
            }
            competitionSubj.onNext(CompetitionStatus.GRANTED)

        } else {
            Logger.main().i(TAG, "There is no competitor installed, backup allowed to run")
            competitionSubj.onNext(CompetitionStatus.GRANTED)
        }
    }

    companion object {
        private const val TAG = "CnStandCompAnalyzer"
    }
}
