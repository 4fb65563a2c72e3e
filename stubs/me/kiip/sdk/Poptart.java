package me.kiip.sdk;

/**
 * Stand-in for me.kiip.sdk.Poptart of the Kiip SDK: a reward to show. Only the type is used;
 * the stand-in Kiip never hands one out.
 */
public class Poptart {
}
