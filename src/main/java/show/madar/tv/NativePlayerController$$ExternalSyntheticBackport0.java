/*
 * Declares an empty final class with no members.
 */
package show.madar.tv;

public final class NativePlayerController$$ExternalSyntheticBackport0 {
}
