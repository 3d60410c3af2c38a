// Stands in for Jolyglot's GsonSpeaker (not served): plain stand-in, the JSON speaker handed to RxSocialConnect.
package io.victoralbertos.jolyglot;

public class GsonSpeaker {
}
