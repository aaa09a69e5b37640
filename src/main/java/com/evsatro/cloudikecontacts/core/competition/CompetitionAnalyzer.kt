/*
 * Declares a source of backup competition status, exposed as an RxJava BehaviorSubject.
 */
package com.evsatro.cloudikecontacts.core.competition

import io.reactivex.subjects.BehaviorSubject

interface CompetitionAnalyzer {
    val competitionSubj: BehaviorSubject<CompetitionStatus>
}
