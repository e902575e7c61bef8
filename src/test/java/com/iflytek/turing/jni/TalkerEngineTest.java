/*
 * Tests for the engine interface: creating and destroying engines, loading models and tokenizers
 * from files and memory, counting tokens, speculative models, ModelUpdate, status and log-level
 * constants, and calling TalkerInitialize through a function pointer. The config file is written
 * once for the class. Each test has its own engine from the field initializer, which JUnit runs
 * for every test instance and which is destroyed after each test.
 */
package com.iflytek.turing.jni;

import static org.junit.jupiter.api.Assertions.*;

import com.iflytek.turing.jni.TALKER.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalkerEngineTest {
    @TempDir static Path dir;
    static String model, missing;
    final tInterface engine = TALKER.TalkerInitialize();

    @BeforeAll static void writeModel() throws Exception {
        model = Files.writeString(dir.resolve("model.cfg"), "model").toString();
        missing = dir.resolve("missing.cfg").toString();
    }

    @AfterEach void destroy() {
        engine.destory();
    }

    @Test void startsAndDestroysEngines() {
        assertFalse(engine.isNull());
        // Covers both overloads that take an executable path, String and BytePointer. These
        // engines are destroyed in the loop because @AfterEach only destroys the field.
        for (tInterface other : new tInterface[] {TALKER.TalkerInitialize("/opt/talker"),
                TALKER.TalkerInitialize(new BytePointer("/opt/talker"))}) {
            assertTrue(other.load_from_file(model).IsOk());
            other.destory();
        }
    }

    @Test void loadsModelFromFileAndMemory() {
        assertTrue(engine.load_from_file(model).IsOk());
        // 5 is the byte length of "model".
        assertTrue(engine.load_from_memory(new BytePointer("model"), 5).IsOk());
    }

    @Test void loadsTokenizerAndCountsTokens() {
        assertTrue(engine.load_tokenizer(model).IsOk());
        assertTrue(engine.load_tokenizer_from_memory(new BytePointer("vocab"), 5).IsOk());
        // The test expects 11 tokens for the 11 characters of "hello world", and 0 for the empty
        // string.
        assertEquals(11, engine.get_token_num("hello world"));
        assertEquals(0, engine.get_token_num(new BytePointer("")));
    }

    @Test void loadsSpeculativeModel() {
        assertTrue(engine.load_speculative_model(model, 3).IsOk());
    }

    /**
     * The count says how many paths are read. A missing file among them gives FileError, but with
     * a count of 1 the missing second path is never read, so the call succeeds.
     */
    @Test void updatesModelsWhileAllCanBeRead() {
        assertTrue(engine.ModelUpdate(new PointerPointer(model, model), 2).IsOk());
        assertEquals(TalkerStatus.FileError, engine.ModelUpdate(new PointerPointer(model, missing, model), 3).Code());
        assertTrue(engine.ModelUpdate(new PointerPointer(model, missing), 1).IsOk());
    }

    @Test void dongleCheckFails() {
        assertFalse(engine.dongle_check_success());
    }

    @Test void loadErrors() {
        assertEquals(TalkerStatus.ParameterIsNull, engine.load_from_file((String) null).Code());
        assertEquals(TalkerStatus.FileError, engine.load_from_file(missing).Code());
        assertEquals(TalkerStatus.FileError, engine.load_tokenizer(missing).Code());
        assertEquals(TalkerStatus.ParameterIsNull, engine.load_from_memory(null, 5).Code());
        assertEquals(TalkerStatus.ParameterError, engine.load_tokenizer_from_memory(new BytePointer("v"), 0).Code());
        assertEquals(TalkerStatus.FileError, engine.load_speculative_model(missing, 1).Code());
        // The speculative count must be positive; 0 is ParameterError.
        assertEquals(TalkerStatus.ParameterError, engine.load_speculative_model(model, 0).Code());
        assertEquals(TalkerStatus.ParameterError, engine.ModelUpdate(new PointerPointer(model), 0).Code());
    }

    @Test void statusAndLogLevelCodes() {
        int[] codes = {TalkerStatus.OK, TalkerStatus.FileError, TalkerStatus.ResourceError, TalkerStatus.HandleIsNull,
                TalkerStatus.JsonParseError, TalkerStatus.NotStartError, TalkerStatus.BufferSmallError,
                TalkerStatus.NotImplementedError, TalkerStatus.ParameterIsNull, TalkerStatus.ChatNotHappen,
                TalkerStatus.ParameterError, TalkerStatus.AuthorizationError, TalkerStatus.ImageFileError,
                TalkerStatus.ImageFormatError, TalkerStatus.UserActivateError, TalkerStatus.Failure};
        // All status codes are pairwise distinct, and IsOk is true for OK alone.
        assertEquals(codes.length, IntStream.of(codes).distinct().count());
        for (int code : codes) {
            TalkerStatus status = new TalkerStatus(code);
            assertEquals(code, status.Code());
            assertEquals(code == TalkerStatus.OK, status.IsOk());
        }
        int[] levels = {LogLevel.TRACE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR,
                LogLevel.CRITICAL, LogLevel.OFF};
        // Log levels rise strictly from TRACE to OFF.
        assertTrue(IntStream.range(1, levels.length).allMatch(i -> levels[i - 1] < levels[i]));
    }

    @Test void initializesThroughFunctionPointer() {
        // Loader.addressof finds the native TalkerInitialize symbol, and a one-slot PointerPointer
        // holding that address becomes the function pointer. The call passes a null executable
        // path.
        Proc_TalkerInitialize proc = new Proc_TalkerInitialize(
                new PointerPointer(1).put(Loader.addressof("TalkerInitialize")));
        tInterface fromAddress = proc.call(null);
        assertTrue(fromAddress.load_from_file(model).IsOk());
        fromAddress.destory();

        String[] seen = new String[1];
        // A Java subclass that overrides call. Wrapping it and calling it is expected to reach the
        // override, which records the path in seen.
        Proc_TalkerInitialize callback = new Proc_TalkerInitialize() {
            @Override public tInterface call(BytePointer exe_path) {
                seen[0] = exe_path.getString();
                return TALKER.TalkerInitialize(exe_path);
            }
        };
        tInterface fromJava = new Proc_TalkerInitialize(callback).call(new BytePointer("/opt/talker"));
        assertEquals("/opt/talker", seen[0]);
        assertTrue(fromJava.load_from_file(model).IsOk());
        fromJava.destory();
    }
}
