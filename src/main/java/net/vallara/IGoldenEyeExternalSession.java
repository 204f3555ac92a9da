package net.vallara;

/**
 * 外部对接的接口
 */

public interface IGoldenEyeExternalSession {

} // IGoldenEyeExternalSession
