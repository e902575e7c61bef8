/*
 * Tests for one chat instance: talking, reading replies whole, non-cumulatively, as n-best lists
 * or as telegram chunks in plain or JSON form, setting and resetting parameters, and the error
 * codes. Each test gets a new engine loaded from a config file in a temporary directory and a
 * started chat, and both are destroyed afterwards. Every reply is written into the shared buffer
 * and decoded by TalkerExample.text. The tests expect a reply to echo the input after any prefix,
 * so chunk texts and token counts can be checked exactly.
 */
package com.iflytek.turing.jni;

import static org.junit.jupiter.api.Assertions.*;

import com.iflytek.turing.jni.TALKER.*;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalkerChatTest {
    @TempDir Path dir;
    String model;
    tInterface engine;
    tChatInst chat;
    /**
     * One buffer for every read. text() decodes it only up to its first zero byte.
     */
    final byte[] out = new byte[256];

    @BeforeEach void start() throws Exception {
        model = Files.writeString(dir.resolve("model.cfg"), "model").toString();
        engine = TALKER.TalkerInitialize();
        // The load must succeed before the chat can start: chatErrors shows that starting a chat
        // from an unloaded engine gives ResourceError.
        assertTrue(engine.load_from_file(model).IsOk());
        chat = engine.create_inst();
        assertTrue(chat.start(model).IsOk());
    }

    /**
     * The chat is destroyed before the engine that created it, the reverse of creation order.
     */
    @AfterEach void destroy() {
        chat.destory();
        engine.destory();
    }

    String text() {
        return TalkerExample.text(out);
    }

    /**
     * The flag becomes the third argument, 1 or 0. With 0 each part of the reply is handed out
     * once, as talksAndHandsOutTheReply shows.
     */
    String result(boolean cumulative) {
        assertTrue(chat.get_result(out, out.length, cumulative ? 1 : 0).IsOk());
        return text();
    }

    @Test void startsAndStops() {
        assertTrue(chat.stop().IsOk());
        // A second stop on a stopped chat is NotStartError, and start afterwards still succeeds,
        // so a stopped chat can be restarted.
        assertEquals(TalkerStatus.NotStartError, chat.stop().Code());
        assertTrue(chat.start(model).IsOk());
    }

    @Test void talksAndHandsOutTheReply() {
        assertTrue(chat.talk("hello", "> ").IsOk());
        assertEquals("> hello", result(false));
        // The reply was already handed out by the previous non-cumulative read, so nothing is
        // left. The two-argument get_result below still returns the whole reply.
        assertEquals("", result(false));
        assertTrue(chat.get_result(out, out.length).IsOk());
        assertEquals("> hello", text());
    }

    @Test void givesOneNBestCandidate() {
        chat.talk("hello");
        assertTrue(chat.get_nbest_result(out, out.length).IsOk());
        // Each n-best candidate ends with a newline. Here there is one candidate.
        assertEquals("hello\n", text());
    }

    /**
     * With a chunk size of 2, the reply "> hello" (7 characters) comes out as 4 chunks.
     * result_tokens grows by 2 per chunk up to 7, so at i = 3 it is min(8, 7) = 7. prompt_tokens
     * is the 5 of "hello", prefix_result_tokens is the 2 of "> ", and only the last chunk is
     * Finish.
     */
    @Test void streamsTelegramChunks() {
        chat.set_telegram_chunk(2);
        chat.talk("hello", "> ");
        ChatResult result = new ChatResult();
        String[] chunks = {"> ", "he", "ll", "o"};
        for (int i = 0; i < chunks.length; i++) {
            assertTrue(chat.get_telegram_result(out, out.length, result).IsOk());
            assertEquals(chunks[i], text());
            assertEquals(i, result.rlt_id());
            assertEquals(5, result.prompt_tokens());
            assertEquals(Math.min(2 * i + 2, 7), result.result_tokens());
            assertEquals(2, result.prefix_result_tokens());
            assertEquals(i < 3 ? TALKER.Continue : TALKER.Finish, result.status());
            assertEquals(TALKER.NoStatus, result.output_status());
        }
        // The extra argument 1 returns the whole reply so far rather than the next chunk.
        assertTrue(chat.get_telegram_result(out, out.length, result, 1).IsOk());
        assertEquals("> hello", text());
        assertEquals(TALKER.Finish, result.status());
        result.clear();
        assertEquals(TALKER.None, result.status());
        assertEquals(0, result.result_tokens());
    }

    @Test void writesTelegramAsJson() {
        chat.set_telegram_chunk(4);
        // The input is `say "\`, 6 characters. A chunk size of 4 makes the first chunk "say ", and
        // the second read with 1 returns all of it with the quote and backslash escaped in the
        // JSON text.
        chat.talk("say \"\\");
        ChatResult result = new ChatResult();
        assertTrue(chat.get_telegram_json_result(out, out.length, result).IsOk());
        assertEquals("{\"rlt_id\":0,\"status\":1,\"text\":\"say \"}", text());
        assertTrue(chat.get_telegram_json_result(out, out.length, result, 1).IsOk());
        assertEquals("{\"rlt_id\":1,\"status\":2,\"text\":\"say \\\"\\\\\"}", text());
    }

    @Test void setsAndResetsParameters() {
        chat.set_telegram_chunk(3);
        chat.set_search_limit(100);
        chat.set_sequence_limit(50);
        chat.set_temperature(0.5f);
        chat.set_topk(40);
        chat.set_seed(7);
        chat.set_punish_value(1.5f);
        chat.set_punish_scale(2.5f);
        chat.set_topp(0.9f);
        chat.set_max_response_time(30f);
        assertArrayEquals(new float[] {3, 100, 50, 0.5f, 40, 7, 1.5f, 2.5f, 0.9f, 30f}, parameters());
        chat.set_end_str("l");
        // After reset_parameter neither end condition applies any longer. Otherwise the reply
        // below would stop at "he" or "h".
        chat.set_end_id(new int[] {'e'}, 1);
        chat.reset_parameter();
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 0, 1, 1, 1, 0}, parameters());
        chat.talk("hello");
        assertEquals("hello", result(true));
    }

    /**
     * The int getters are widened to float, so one assertArrayEquals covers all ten values in the
     * order they are set above.
     */
    float[] parameters() {
        return new float[] {chat.get_telegram_chunk(), chat.get_search_limit(), chat.get_sequence_limit(),
                chat.get_temperature(), chat.get_topk(), chat.get_seed(), chat.get_punish_value(),
                chat.get_punish_scale(), chat.get_topp(), chat.get_max_response_time()};
    }

    /**
     * Relies on the tests' expectation that, with no chunk size set, the first telegram chunk
     * holds the whole reply. The returned text therefore shows where the reply was cut.
     */
    String firstChunk(String input, ChatResult result) {
        assertTrue(chat.talk(input).IsOk());
        assertTrue(chat.get_telegram_result(out, out.length, result).IsOk());
        return text();
    }

    /**
     * Each limit is followed by reset_parameter, so only one limit applies at a time. The end
     * string "ll" cuts before the match, giving "he". End id 'e' cuts at its first occurrence,
     * giving "h". A sequence limit of 3 gives "hel". A search limit of 4 cuts the input to 4
     * prompt tokens, giving "hell".
     */
    @Test void endsTheReplyAtEachLimit() {
        ChatResult result = new ChatResult();
        chat.set_end_str("ll");
        assertEquals("he", firstChunk("hello", result));
        assertEquals(TALKER.End, result.output_status());
        chat.reset_parameter();
        chat.set_end_id(new int[] {'x', 'e'}, 2);
        assertEquals("h", firstChunk("hello", result));
        assertEquals(TALKER.End, result.output_status());
        chat.reset_parameter();
        chat.set_sequence_limit(3);
        assertEquals("hel", firstChunk("hello", result));
        assertEquals(TALKER.OutputOverLimit, result.output_status());
        chat.reset_parameter();
        chat.set_search_limit(4);
        assertEquals("hell", firstChunk("hello", result));
        assertEquals(4, result.prompt_tokens());
        assertEquals(TALKER.InputOverLimit, result.output_status());
    }

    @Test void addsPatchResources() {
        assertTrue(chat.add_patch_res(model).IsOk());
        assertEquals(TalkerStatus.FileError, chat.add_patch_res(dir.resolve("missing").toString()).Code());
    }

    @Test void chatErrors() {
        ChatResult result = new ChatResult();
        // Reading before any talk is ChatNotHappen.
        assertEquals(TalkerStatus.ChatNotHappen, chat.get_result(out, out.length).Code());
        assertEquals(TalkerStatus.ChatNotHappen, chat.get_telegram_result(out, out.length, result).Code());
        assertEquals(TalkerStatus.ParameterIsNull, chat.talk((String) null).Code());
        assertEquals(TalkerStatus.ParameterIsNull, chat.start((String) null).Code());
        assertEquals(TalkerStatus.ParameterIsNull, chat.add_patch_res((String) null).Code());
        chat.talk("hello");
        // "hello" needs 6 bytes with its terminating zero, so 5 is too small. The n-best form
        // "hello\n" needs 7, so 6 is too small.
        assertEquals(TalkerStatus.BufferSmallError, chat.get_result(out, 5).Code());
        assertEquals(TalkerStatus.BufferSmallError, chat.get_nbest_result(out, 6).Code());
        assertEquals(TalkerStatus.OK, chat.get_result(out, 6, 0).Code());
        chat.stop();
        // After stop, talk fails until start is called again.
        assertEquals(TalkerStatus.NotStartError, chat.talk("hello").Code());
        tInterface bare = TALKER.TalkerInitialize();
        tChatInst unloaded = bare.create_inst();
        assertEquals(TalkerStatus.ResourceError, unloaded.start(model).Code());
        unloaded.destory();
        bare.destory();
    }
}
