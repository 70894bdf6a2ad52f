package com.unity3d.player;

/** Stand-in for the game engine's player lifecycle listener; the project calls none of its members. */
public interface IUnityPlayerLifecycleEvents {
}
