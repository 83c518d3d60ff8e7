/*
 * Callback contract with twelve reporting methods that receive warning, error, info, debug,
 * progress and notice text, some with an extra numeric code, argument array, paired strings or
 * boolean flag.
 */
package GarviTia;

public interface MessageSink {
	void reportWarning(String text);

	void reportError(String text);

	void reportEvent(String first, String second, String third, boolean flag);

	void reportInfo(String text);

	void reportCode(int code, String text);

	void reportArgs(String text, String[] args);

	void reportDebug(String text);

	void reportProgress(String text);

	void reportNotice(String text);

	void reportPair(String first, String second);

	void reportDetailed(String first, String second, String third, boolean flag);

	void reportTagged(String first, String second);
}
