/*
 * Registers the menu, save-store and game screens with the shared engine under ids 0, 1 and 2,
 * then, once loading is done, passes the stored best score to the menu screen.
 */
package com.telredex;

import java.io.IOException;

import unnamed.GameScreen;
import unnamed.MainScreen;
import unnamed.SaveStore;
import unnamed.SplashMIDlet;

public final class BejeweledMIDlet extends SplashMIDlet {
  public void registerScreens() throws IOException {
    super.engine.registerScreen((byte) 0, new MainScreen());
    super.engine.registerScreen((byte) 1, new SaveStore());
    super.engine.registerScreen((byte) 2, new GameScreen());
  }

  public void startGame() {
    MainScreen menu = (MainScreen) super.engine
        .getScreen((byte) 0);
    SaveStore store = (SaveStore) super.engine
        .getScreen((byte) 1);
    menu.showBestScore(store.bestScore);
  }
}
