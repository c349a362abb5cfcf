/*
 * Stand-in for the Flutter embedding's FlutterEngine: it holds the DartExecutor whose messenger
 * carries the method channels. No Dart code runs here.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
