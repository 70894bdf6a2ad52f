/*
 * Holds the state of a user-profile card and drives it from repository calls. getUserProfile
 * publishes Loading, fetches on the main-dispatcher scope, maps the response into a
 * UserProfileState, and publishes Success or Error to every registered listener. follow and
 * unfollow patch only the follow flags of an existing Success state and submit a tracking event.
 * Invite and chat requests are forwarded to whichever relation module is present. Shared state is
 * currentState plus the listener list, and onCleared should come last because it drops listeners
 * and cancels pending jobs.
 */
package com.taptap.sdk.profile.support.internal.viewmodel

import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.profile.internal.network.api.provideApiService
import com.taptap.sdk.profile.internal.repo.UserProfileRepository
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.internal.utils.LoginHelper
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.relation.api.RelationService
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 简单的用户资料 ViewModel 实现（不依赖 AndroidX ViewModel）
 * 用于 View 实现，管理 UI 状态和业务逻辑
 */
internal class SimpleUserProfileViewModel(
    private val repository: UserProfileRepository = UserProfileRepository(provideApiService())
) {
    /**
     * Resolved through the delegate and may be null when no RelationService is registered, so
     * every use goes through a safe call.
     */
    private val relationService by ServiceManagerComponent.injectOrNull<RelationService>()
    
    private val relationLiteService by ServiceManagerComponent.injectOrNull<RelationLiteService>()
    
    // 协程作用域，用于管理异步任务
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // UI 状态
    sealed class UiState {
        // Starting state, and it is published again at the start of each getUserProfile call.
        object Loading : UiState()

        data class Success(val data: UserProfileState) : UiState()

        // Carries the exception message, or the fixed fallback text when the exception has none.
        data class Error(val message: String) : UiState()
    }
    
    // 状态监听器列表
    private val stateListeners = mutableListOf<(UiState) -> Unit>()
    
    // 当前状态
    private var currentState: UiState = UiState.Loading
    
    /**
     * 设置状态并通知监听器
     */
    private fun setCurrentState(value: UiState) {
        // Listeners run synchronously, in registration order, on whatever thread sets the state.
        currentState = value
        stateListeners.forEach { it(value) }
    }
    
    /**
     * 添加状态监听器
     */
    fun addStateListener(listener: (UiState) -> Unit) {
        // The listener is added before the replay, so it sees the current state once and then
        // every later change; adding the same lambda twice makes it fire twice.
        stateListeners.add(listener)
        // 立即通知当前状态
        listener(currentState)
    }
    
    /**
     * 移除状态监听器
     */
    fun removeStateListener(listener: (UiState) -> Unit) {
        // Removal matches by equality, so the same lambda instance passed to addStateListener must
        // be given here.
        stateListeners.remove(listener)
    }
    
    /**
     * 获取用户资料
     * @param openId openId 参数
     * @param unionId unionId 参数
     */
    fun getUserProfile(openId: String, unionId: String) {
        // 设置加载状态
        setCurrentState(UiState.Loading)
        
        // 判断是否是本人
        val isPlayerSelf = LoginHelper.isPlayerSelf(openId, unionId)
        
        // isPlayerSelf is computed before launching, so it reflects the login state when the call
        // was made rather than when the response arrives.
        coroutineScope.launch {
            runCatching {
                val response = repository.getUserProfile(openId, unionId)
                // A missing background colour or leaderboard name or id becomes an empty string,
                // missing rank values stay null, and missing friendship flags become false.
                val userProfileState = UserProfileState(
                    nickname = response.user.name,
                    avatarUrl = response.user.avatar,
                    backgroundAveColor = response.user.backgroundImage?.color ?: "",
                    backgroundUrl = response.user.backgroundImage?.url,
                    gameTime = response.spentTips,
                    achievementCompletedCount = response.achievement.completedCount,
                    achievementTotalCount = response.achievement.achievementsTotal,
                    hasPlatinum = response.achievement.hasPlatinum,
                    leaderboardName = response.leaderboard?.leaderboardName ?: "",
                    leaderboardId = response.leaderboard?.leaderboardId ?: "",
                    rank = response.leaderboard?.score?.rank,
                    rankDisplay = response.leaderboard?.score?.rankDisplay,
                    isFollowing = response.friendship.following ?: false,
                    followedBy = response.friendship.followedBy ?: false,
                    sdkUserId = response.user.sdkUserId,
                    isDeleted = response.user.isDeleted,
                    isDeactivated = response.user.isDeactivated,
                    isSelf = isPlayerSelf
                )
                setCurrentState(UiState.Success(userProfileState))
            }.onFailure { error ->
                setCurrentState(UiState.Error(error.message ?: "获取用户信息失败"))
                // 显示错误 toast
                showErrorToast(error, "获取用户信息失败")
            }
        }
    }
    
    /**
     * 关注
     */
    fun follow(userId: String) {
        coroutineScope.launch {
            runCatching {
                val result = repository.follow(userId)
                // The state is read after the network call returns. If a reload has meanwhile set
                // Loading or Error, the flags are not applied and no event is sent.
                val currentUiState = currentState
                if (currentUiState is UiState.Success) {
                    // 数据上报，成功关注用户
                    DefaultTrackEvent.Builder("follow")
                        .page("user_card")
                        .objectType("user")
                        .putExtras("follow_sdk_user_id", userId)
                        .build().submit()
                    val updatedData = currentUiState.data.copy(
                        isFollowing = result.following,
                        followedBy = result.followedBy
                    )
                    setCurrentState(UiState.Success(updatedData))
                }
                // This runs whether or not the state was patched, and an exception from it goes to
                // the failure toast like a network error.
                withContext(Dispatchers.Main, followUpdateBlock())
            }.onFailure { error ->
                // 显示错误 toast
                showErrorToast(error, "关注失败")
            }
        }
    }
    
    /**
     * 取消关注
     */
    fun unfollow(userId: String) {
        coroutineScope.launch {
            runCatching {
                // Same flow as follow, except the tracking event is submitted after the state
                // update rather than before.
                val result = repository.unfollow(userId)
                val currentUiState = currentState
                if (currentUiState is UiState.Success) {
                    val updatedData = currentUiState.data.copy(
                        isFollowing = result.following,
                        followedBy = result.followedBy
                    )
                    setCurrentState(UiState.Success(updatedData))
                    // 数据上报，取消关注用户
                    DefaultTrackEvent.Builder("not_follow")
                        .page("user_card")
                        .objectType("user")
                        .putExtras("follow_sdk_user_id", userId)
                        .build().submit()
                }
                withContext(Dispatchers.Main, unfollowUpdateBlock())
            }.onFailure { error ->
                // 显示错误 toast
                showErrorToast(error, "取关失败")
            }
        }
    }
    
    /**
     * 邀请好友游戏
     */
    fun inviteGame(userId: String) {
        // TapRelation wins when both modules are present. If neither check passes, or the chosen
        // service is null, the call does nothing.
        if(TapSdkChecker.checkModule("TapRelation")) {
            relationService?.inviteGame(userId)
        } else if(TapSdkChecker.checkModule("TapRelationLite")) {
            relationLiteService?.inviteGame(userId)
        }
    }
    
    /**
     * 与好友聊天
     */
    fun chatFriend(userId: String) {
        // Unlike inviteGame there is no TapRelationLite fallback, so chat does nothing without the
        // full relation module.
        if(TapSdkChecker.checkModule("TapRelation")) {
            relationService?.chatFriend(userId)
        }
    }
    
    /**
     * 显示错误 toast
     */
    private fun showErrorToast(error: Throwable, fallbackMessage: String) {
        // 在主线程中显示 toast
        coroutineScope.launch(Dispatchers.Main) {
            // Launched as a separate job so the toast is always shown on Main, even when called
            // from a failure handler.
            showErrorToastBlock(error, fallbackMessage)
        }
    }
    
    /**
     * 清理资源
     */
    fun onCleared() {
        // Listeners are cleared first so a cancelled job cannot notify them. After cancel,
        // launches on this scope do not run, so a later getUserProfile only sets Loading.
        stateListeners.clear()
        coroutineScope.cancel()
    }
}
