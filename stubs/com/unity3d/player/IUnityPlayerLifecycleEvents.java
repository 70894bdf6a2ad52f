// Stand-in for the game engine's player lifecycle listener; the project calls none of its members.
package com.unity3d.player;

/**
 * Empty in this stub, unlike Unity's interface, which declares onUnityPlayerUnloaded and
 * onUnityPlayerQuitted.
 */
public interface IUnityPlayerLifecycleEvents {
}
