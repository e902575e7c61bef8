/*
 * Declares JavaCPP bindings to a native C++ chat-generation library in the talker namespace, and
 * loads the native code through Loader.load() before any nested class is used. TalkerInitialize
 * returns a tInterface, which loads model and tokenizer resources. Its create_inst hands out
 * tChatInst handles, and both types come only from such native returns because their only
 * constructors wrap an existing pointer. A tChatInst is tuned with setters, driven with start and
 * talk, and read through the get_*result methods, which fill a caller-owned buffer and a
 * ChatResult. Many calls return a TalkerStatus by value, whose Code maps onto the TalkerStatus
 * constants.
 */
package com.iflytek.turing.jni;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;

/**
 * The static block runs Loader.load(), so the native library is in place before any top-level
 * native method such as TalkerInitialize is called.
 */
public class TALKER extends com.iflytek.turing.jni.presets.TALKER {
    static { Loader.load(); }

/**
 * These are plain compile-time constants, unlike the LogLevel and TalkerStatus values, which are
 * read from the native library at class initialization. A change to the native enums is therefore
 * not picked up here.
 */
public static final int None = 0;
public static final int Continue = 1;
public static final int Finish = 2;
public static final int Close = 3;

// Output status values
public static final int NoStatus = 0;
/**
 * These are numbered on from NoStatus = 0. Compare them against ChatResult.output_status(), which
 * is cast from talker::OutputStatus.
 */
public static final int End = 1;
public static final int OutputOverLimit = 2;
public static final int InputOverLimit = 3;

// 核心类声明
@Namespace("talker") public static class ChatResult extends Pointer {
    static { Loader.load(); }

    /**
     * This wraps an existing native ChatResult by address only. No allocation is made and no
     * deallocator is attached.
     */
    public ChatResult(Pointer p) { super(p); }
    /**
     * Allocates a native array of size ChatResult structs. Reach its elements through position or
     * getPointer. For example, getPointer(2) returns a new wrapper at the third element and leaves
     * this wrapper where it was.
     */
    public ChatResult(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public ChatResult position(long position) {
        return (ChatResult)super.position(position);
    }
    @Override public ChatResult getPointer(long i) {
        return new ChatResult(this).offsetAddress(i);
    }
    
    /**
     * Allocates one native ChatResult for get_telegram_result or get_telegram_json_result. Those
     * methods take it by reference, so any values the native call writes are readable afterwards
     * through the getters.
     */
    public ChatResult() { super((Pointer)null); allocate(); }
    private native void allocate();
    /**
     * Each field has a getter and a same-named setter that returns this wrapper, so settings can
     * be chained, e.g. r.rlt_id(0).prompt_tokens(0).
     */
    public native int rlt_id(); public native ChatResult rlt_id(int rlt_id);

    public native int prompt_tokens(); public native ChatResult prompt_tokens(int s);

    public native int result_tokens(); public native ChatResult result_tokens(int s);
    public native int prefix_result_tokens(); public native ChatResult prefix_result_tokens(int s);
    // ChatResult status
    public native @Cast("talker::ResultStatus") int status(); public native ChatResult status(int s);
    // ChatResult output status
    public native @Cast("talker::OutputStatus") int output_status(); public native ChatResult output_status(int os);
    public native void clear();
    }
    
@Namespace("talker") public static class LogLevel extends Pointer {
    static { Loader.load(); }

    public LogLevel(Pointer p) { super(p); }
    public LogLevel(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public LogLevel position(long position) {
        return (LogLevel)super.position(position);
    }
    @Override public LogLevel getPointer(long i) {
        return new LogLevel(this).offsetAddress(i);
    }
    
    public LogLevel() { super((Pointer)null); allocate(); }
    private native void allocate();
    public static final int 
           TRACE = TRACE(),
           DEBUG = DEBUG(),
           INFO = INFO(),
           WARN = WARN(),
           ERROR = ERROR(),
           CRITICAL = CRITICAL(),
           OFF = OFF();
    public static native @MemberGetter int TRACE();
    public static native @MemberGetter int DEBUG();
    public static native @MemberGetter int INFO();
    public static native @MemberGetter int WARN();
    public static native @MemberGetter int ERROR();
    public static native @MemberGetter int CRITICAL();
    public static native @MemberGetter int OFF();
    }
    
@Namespace("talker") @NoOffset public static class TalkerStatus extends Pointer {
    static { Loader.load(); }

    /**
     * Like the LogLevel values, these are read once from native code at class initialization.
     * Match a returned status by comparing Code() with them, e.g. status.Code() ==
     * TalkerStatus.BufferSmallError.
     */
    public static final int
    // OK
    OK = OK(),
    // 文件错误
    FileError = FileError(),
    // 加载用户资源出错
    ResourceError = ResourceError(),
    // 句柄为空
    HandleIsNull = HandleIsNull(),
    // JSON解析错误
    JsonParseError = JsonParseError(),
    // 未启动
    NotStartError = NotStartError(),
    // 缓冲区过小
    BufferSmallError = BufferSmallError(),
    // 还没实现
    NotImplementedError = NotImplementedError(),
    // 参数为空
    ParameterIsNull = ParameterIsNull(),
    // 还没chat
    ChatNotHappen = ChatNotHappen(),
    // 参数错误
    ParameterError = ParameterError(),
    // 授权失败
    AuthorizationError = AuthorizationError(),
    // 图片文件读取失败
    ImageFileError = ImageFileError(),
    // 图片格式异常
    ImageFormatError = ImageFormatError(),
    // 用户未激活
    UserActivateError = UserActivateError(),
    // 失败标记
    Failure = Failure();

    public static native @MemberGetter int OK();
    public static native @MemberGetter int FileError();
    public static native @MemberGetter int ResourceError();
    public static native @MemberGetter int HandleIsNull();
    public static native @MemberGetter int JsonParseError();
    public static native @MemberGetter int NotStartError();
    public static native @MemberGetter int BufferSmallError();
    public static native @MemberGetter int NotImplementedError();
    public static native @MemberGetter int ParameterIsNull();
    public static native @MemberGetter int ChatNotHappen();
    public static native @MemberGetter int ParameterError();
    public static native @MemberGetter int AuthorizationError();
    public static native @MemberGetter int ImageFileError();
    public static native @MemberGetter int ImageFormatError();
    public static native @MemberGetter int UserActivateError();
    public static native @MemberGetter int Failure();

    public TalkerStatus(Pointer p) { super(p); }
    /**
     * Allocates a native status with its default constructor. The int overload below builds one
     * from a given code such as TalkerStatus.Failure.
     */
    public TalkerStatus() { super((Pointer)null); allocate(); }
    private native void allocate();
    public TalkerStatus(int code) { super((Pointer)null); allocate(code); }
    private native void allocate(int code);

    public native @Cast("bool") boolean IsOk();
    public native int Code();
}

/**
 * Single Chat Instances
 */
@Namespace("talker") public static class tChatInst extends Pointer {
    static { Loader.load(); }
    /**
     * The only constructor wraps an existing pointer, so instances come from
     * tInterface.create_inst(). No deallocator is attached to the Java object.
     */
    public tChatInst(Pointer p) { super(p); }
    // Basic API
    public native @ByVal TalkerStatus start(@Cast("const char*") BytePointer config);
    /**
     * JavaCPP converts a String argument to a temporary NUL-terminated char* that lives only for
     * the duration of the call.
     */
    public native @ByVal TalkerStatus start(String config);
    public native @ByVal TalkerStatus stop();
    public native @ByVal TalkerStatus talk(@Cast("const char*") BytePointer input, @Cast("const char*") BytePointer extra);
    public native @ByVal TalkerStatus talk(@Cast("const char*") BytePointer input);
    public native @ByVal TalkerStatus talk(String input, String extra);
    public native @ByVal TalkerStatus talk(String input);
    /**
     * The native call receives out together with len as an int64_t, plus the referenced result. A
     * direct ByteBuffer or a BytePointer is written in place. The byte[] form is copied into
     * native memory and written back to the array when the call returns.
     */
    public native @ByVal TalkerStatus get_telegram_result(@Cast("char*") BytePointer out, @Cast("int64_t") long len, @ByRef ChatResult result, int mode);
    /**
     * Omitting mode lets the native default argument apply.
     */
    public native @ByVal TalkerStatus get_telegram_result(@Cast("char*") BytePointer out, @Cast("int64_t") long len, @ByRef ChatResult result);
    public native @ByVal TalkerStatus get_telegram_result(@Cast("char*") ByteBuffer out, @Cast("int64_t") long len, @ByRef ChatResult result, int mode);
    public native @ByVal TalkerStatus get_telegram_result(@Cast("char*") ByteBuffer out, @Cast("int64_t") long len, @ByRef ChatResult result);
    public native @ByVal TalkerStatus get_telegram_result(@Cast("char*") byte[] out, @Cast("int64_t") long len, @ByRef ChatResult result, int mode);
    public native @ByVal TalkerStatus get_telegram_result(@Cast("char*") byte[] out, @Cast("int64_t") long len, @ByRef ChatResult result);
    /**
     * Takes the same buffer, len and result arguments as get_telegram_result, with the same
     * overload set; only the native entry point differs.
     */
    public native @ByVal TalkerStatus get_telegram_json_result(@Cast("char*") BytePointer out, @Cast("int64_t") long len, @ByRef ChatResult result, int mode);
    public native @ByVal TalkerStatus get_telegram_json_result(@Cast("char*") BytePointer out, @Cast("int64_t") long len, @ByRef ChatResult result);
    public native @ByVal TalkerStatus get_telegram_json_result(@Cast("char*") ByteBuffer out, @Cast("int64_t") long len, @ByRef ChatResult result, int mode);
    public native @ByVal TalkerStatus get_telegram_json_result(@Cast("char*") ByteBuffer out, @Cast("int64_t") long len, @ByRef ChatResult result);
    public native @ByVal TalkerStatus get_telegram_json_result(@Cast("char*") byte[] out, @Cast("int64_t") long len, @ByRef ChatResult result, int mode);
    public native @ByVal TalkerStatus get_telegram_json_result(@Cast("char*") byte[] out, @Cast("int64_t") long len, @ByRef ChatResult result);
    /**
     * is_cumu is passed through unchanged. The two-argument forms omit it, so the native default
     * applies.
     */
    public native @ByVal TalkerStatus get_result(@Cast("char*") BytePointer prompt, @Cast("int64_t") long len, int is_cumu);
    public native @ByVal TalkerStatus get_result(@Cast("char*") BytePointer prompt, @Cast("int64_t") long len);
    public native @ByVal TalkerStatus get_result(@Cast("char*") ByteBuffer prompt, @Cast("int64_t") long len, int is_cumu);
    public native @ByVal TalkerStatus get_result(@Cast("char*") ByteBuffer prompt, @Cast("int64_t") long len);
    public native @ByVal TalkerStatus get_result(@Cast("char*") byte[] prompt, @Cast("int64_t") long len, int is_cumu);
    public native @ByVal TalkerStatus get_result(@Cast("char*") byte[] prompt, @Cast("int64_t") long len);
    /**
     * Takes the same parameters as get_result and offers the same overload set, with the native
     * default for is_cumu in the shorter forms.
     */
    public native @ByVal TalkerStatus get_nbest_result(@Cast("char*") BytePointer prompt, @Cast("int64_t") long len, int is_cumu);
    public native @ByVal TalkerStatus get_nbest_result(@Cast("char*") BytePointer prompt, @Cast("int64_t") long len);
    public native @ByVal TalkerStatus get_nbest_result(@Cast("char*") ByteBuffer prompt, @Cast("int64_t") long len, int is_cumu);
    public native @ByVal TalkerStatus get_nbest_result(@Cast("char*") ByteBuffer prompt, @Cast("int64_t") long len);
    public native @ByVal TalkerStatus get_nbest_result(@Cast("char*") byte[] prompt, @Cast("int64_t") long len, int is_cumu);
    public native @ByVal TalkerStatus get_nbest_result(@Cast("char*") byte[] prompt, @Cast("int64_t") long len);
    public native void destory();
    public native void reset_parameter();
    // Parameter Setting
    public native void set_telegram_chunk(int chunk);
    /**
     * Each set_ method has a matching get_ method that reads the instance's current native value
     * back.
     */
    public native int get_telegram_chunk();
    public native void set_search_limit(int limit);
    public native int get_search_limit();
    public native void set_sequence_limit(int limit);
    public native int get_sequence_limit();
    public native void set_temperature(float temp);
    public native float get_temperature();
    public native void set_topk(int topk);
    public native int get_topk();
    public native void set_seed(int seed);
    public native int get_seed();
    public native void set_punish_value(float value);
    public native float get_punish_value();
    public native void set_punish_scale(float scale);
    public native float get_punish_scale();
    public native void set_topp(float topp);
    public native float get_topp();
    // 添加补丁资源
    public native @ByVal TalkerStatus add_patch_res(@Cast("const char*") BytePointer res_path);
    public native @ByVal TalkerStatus add_patch_res(String res_path);
    public native float get_max_response_time();
    public native void set_max_response_time(float second);
    /**
     * len tells the native side how many ids to read from end_id. For example, passing new
     * int[]{a, b} needs len 2.
     */
    public native void set_end_id(IntPointer end_id, int len);
    public native void set_end_id(IntBuffer end_id, int len);
    public native void set_end_id(int[] end_id, int len);
    public native void set_end_str(@Cast("const char*") BytePointer end_str);
    public native void set_end_str(String end_str);
}

/**
 * This is obtained from TalkerInitialize or Proc_TalkerInitialize.call, because its only
 * constructor wraps an existing pointer. Each create_inst call returns a new tChatInst wrapper
 * over the native result.
 */
@Namespace("talker") public static class tInterface extends Pointer {
    static { Loader.load(); }
    public tInterface(Pointer p) { super(p); }
    public native tChatInst create_inst();
    public native @ByVal TalkerStatus load_tokenizer(@Cast("const char*") BytePointer tokenizer_path);
    public native @ByVal TalkerStatus load_tokenizer(String tokenizer_path);
    /**
     * size is the byte length of the block at tokenizer_memory, passed as int64_t. The block must
     * stay valid for the duration of the call.
     */
    public native @ByVal TalkerStatus load_tokenizer_from_memory(@Const Pointer tokenizer_memory, @Cast("int64_t") long size);
    // 从内存加载模型
    public native @ByVal TalkerStatus load_from_memory(@Const Pointer config, @Cast("int64_t") long size);
    public native @ByVal TalkerStatus load_from_file(@Cast("const char*") BytePointer config);
    public native @ByVal TalkerStatus load_from_file(String config);
    // 草稿模型加载
    public native @ByVal TalkerStatus load_speculative_model(@Cast("const char*") BytePointer config, int depth);
    public native @ByVal TalkerStatus load_speculative_model(String config, int depth);
    // 用于check dongle
    public native @Cast("bool") boolean dongle_check_success();
    /**
     * Returns the token count of c directly as an int, not wrapped in a TalkerStatus.
     */
    public native int get_token_num(@Cast("const char*") BytePointer c);
    public native int get_token_num(String c);

    public native @ByVal TalkerStatus ModelUpdate(@Cast("const char**") PointerPointer models, int count);
    public native @ByVal TalkerStatus ModelUpdate(@Cast("const char**") @ByPtrPtr BytePointer models, int count);
    public native @ByVal TalkerStatus ModelUpdate(@Cast("const char**") @ByPtrPtr ByteBuffer models, int count);
    public native @ByVal TalkerStatus ModelUpdate(@Cast("const char**") @ByPtrPtr byte[] models, int count);
    // Basic Functions
    public native void destory();
    }


/**
 * This is the entry point that yields the tInterface. The no-argument overload omits exe_path so
 * that the native default argument applies.
 */
public static native tInterface TalkerInitialize(@Cast("const char*") BytePointer exe_path);
public static native tInterface TalkerInitialize();
public static native tInterface TalkerInitialize(String exe_path);


/**
 * Binds a C function pointer type with the same signature as TalkerInitialize. The Pointer
 * constructor wraps an existing native function pointer, and call invokes it.
 */
public static class Proc_TalkerInitialize extends FunctionPointer {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public Proc_TalkerInitialize(Pointer p) { super(p); }

    /**
     * The protected constructor lets a subclass that overrides call allocate a native thunk, which
     * forwards native invocations into that Java override.
     */
    protected Proc_TalkerInitialize() { allocate(); }
    private native void allocate();
    public native tInterface call(@Cast("const char*") BytePointer exe_path);
}

}
