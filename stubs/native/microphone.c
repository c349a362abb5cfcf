/*
 * Stand-in for the app's own native library libmicrophone, which this code does not hold. This
 * code only loads it, so it is empty.
 */
