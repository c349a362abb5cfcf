/*
 * Stand-in for the Flutter embedding's FlutterLoader: Flutter assets lie under flutter_assets/ in
 * the app's assets.
 */
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
