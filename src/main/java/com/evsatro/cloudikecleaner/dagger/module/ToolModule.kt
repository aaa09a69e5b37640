/*
 * Binds each tool interface to its implementation with Binds. No factory code here constructs the
 * implementations, so Dagger must be able to build each one on its own. Every binding is
 * CleanerScope, so all consumers in one component share a single instance of each tool.
 */
package com.evsatro.cloudikecleaner.dagger.module

import com.evsatro.cloudikecleaner.dagger.CleanerScope
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculator
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculatorImpl
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.condition.ConditionManagerImpl
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapperImpl
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspectorImpl
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspector
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspectorImpl
import com.evsatro.cloudikecleaner.tool.uri.UriHelper
import com.evsatro.cloudikecleaner.tool.uri.UriHelperImpl
import dagger.Binds
import dagger.Module

@Module
interface ToolModule {
    @CleanerScope
    @Binds
    fun bindChecksumCalculatorImpl(checksumCalculatorImpl: ChecksumCalculatorImpl): ChecksumCalculator

    /**
     * Only requests for LoggerWrapper get this scoped instance. Code that injects
     * LoggerWrapperImpl directly, as SupportModule does, goes through the implementation's own
     * binding instead.
     */
    @CleanerScope
    @Binds
    fun bindLogger(logger: LoggerWrapperImpl): LoggerWrapper

    @CleanerScope
    @Binds
    fun bindPermissionInspectorImpl(permissionInspectorImpl: PermissionInspectorImpl): PermissionInspector

    @CleanerScope
    @Binds
    fun bindUriHelperImpl(uriHelperImpl: UriHelperImpl): UriHelper

    @CleanerScope
    @Binds
    fun provideConditionManager(conditionManagerImpl: ConditionManagerImpl): ConditionManager

    @CleanerScope
    @Binds
    fun provideRoamingInspector(roamingInspectorImpl: RoamingInspectorImpl): RoamingInspector
}
