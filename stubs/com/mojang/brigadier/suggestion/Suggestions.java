// Stand-in for Brigadier: only what the calsavan mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
    public Suggestions() {
    }

}
