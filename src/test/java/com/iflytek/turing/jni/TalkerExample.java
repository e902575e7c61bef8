/*
 * Runs one chat from the command line and prints what the API returns. It loads the engine and
 * stops early if loading fails. It then starts a chat, talks once, and prints telegram chunks of 4
 * until the status is Finish. After that it prints the whole reply, the prompt token count, the
 * dongle check and the error code for a missing file, then stops and destroys the chat and the
 * engine.
 */
package com.iflytek.turing.jni;

import com.iflytek.turing.jni.TALKER.*;

/**
 * Chats once through TALKER's API. Arguments: a model config path and a prompt.
 */
public class TalkerExample {
    public static void main(String[] args) {
        String config = args[0], prompt = args[1];
        tInterface engine = TALKER.TalkerInitialize();
        TalkerStatus status = engine.load_from_file(config);
        if (!status.IsOk()) {
            System.out.println("load_from_file failed with code " + status.Code());
            engine.destory();
            return;
        }
        tChatInst chat = engine.create_inst();
        chat.start(config);
        chat.set_telegram_chunk(4);
        chat.talk(prompt);

        int tokens = engine.get_token_num(prompt);
        // One byte more than the prompt's token count, leaving room for a terminating zero byte.
        byte[] out = new byte[tokens + 1];
        ChatResult result = new ChatResult();
        do {
            chat.get_telegram_result(out, out.length, result);
            System.out.println("chunk " + result.rlt_id() + ": " + text(out));
        } while (result.status() != TALKER.Finish);
        chat.get_result(out, out.length);
        System.out.println("reply: " + text(out));
        System.out.println("prompt tokens: " + tokens);
        System.out.println("dongle check passed: " + engine.dongle_check_success());
        System.out.println("load_from_file of a missing file gives code "
                + engine.load_from_file(config + ".missing").Code());
        chat.stop();
        chat.destory();
        engine.destory();
    }

    /**
     * Decodes bytes up to the first zero with the platform default charset. A buffer with no zero
     * byte throws ArrayIndexOutOfBoundsException.
     */
    static String text(byte[] out) {
        int length = 0;
        while (out[length] != 0) length++;
        return new String(out, 0, length);
    }
}
