// Stand-in for the talker engine's header, which can't be had here: it declares what
// com.iflytek.turing.jni.TALKER binds, for the stand-in engine in talker.cpp.
#ifndef TALKER_H
#define TALKER_H

#include <stdint.h>

#define TALKER_DLL __attribute__((visibility("default")))

namespace talker {

enum ResultStatus { None = 0, Continue = 1, Finish = 2, Close = 3 };
enum OutputStatus { NoStatus = 0, End = 1, OutputOverLimit = 2, InputOverLimit = 3 };

struct TALKER_DLL ChatResult {
    int rlt_id;
    int prompt_tokens;
    int result_tokens;
    int prefix_result_tokens;
    ResultStatus status;
    OutputStatus output_status;
    ChatResult() { clear(); }
    void clear();
};

class TALKER_DLL LogLevel {
public:
    static const int TRACE = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4, CRITICAL = 5, OFF = 6;
};

class TALKER_DLL TalkerStatus {
public:
    static const int OK = 0, FileError = 1, ResourceError = 2, HandleIsNull = 3, JsonParseError = 4,
            NotStartError = 5, BufferSmallError = 6, NotImplementedError = 7, ParameterIsNull = 8,
            ChatNotHappen = 9, ParameterError = 10, AuthorizationError = 11, ImageFileError = 12,
            ImageFormatError = 13, UserActivateError = 14, Failure = 15;
    TalkerStatus() : code_(OK) {}
    TalkerStatus(int code) : code_(code) {}
    bool IsOk() const { return code_ == OK; }
    int Code() const { return code_; }
private:
    int code_;
};

// A chat instance. Its parameters start at, and reset_parameter() sets them back to: telegram_chunk 0
// (the whole reply in one chunk), search_limit 0 and sequence_limit 0 (no limit), temperature 1,
// topk 1, seed 0, punish_value 1, punish_scale 1, topp 1, max_response_time 0, no end_str, no end_id.
class TALKER_DLL tChatInst {
public:
    virtual TalkerStatus start(const char* config) = 0;
    virtual TalkerStatus stop() = 0;
    virtual TalkerStatus talk(const char* input, const char* extra = 0) = 0;
    virtual TalkerStatus get_telegram_result(char* out, int64_t len, ChatResult& result, int mode = 0) = 0;
    virtual TalkerStatus get_telegram_json_result(char* out, int64_t len, ChatResult& result, int mode = 0) = 0;
    virtual TalkerStatus get_result(char* prompt, int64_t len, int is_cumu = 1) = 0;
    virtual TalkerStatus get_nbest_result(char* prompt, int64_t len, int is_cumu = 1) = 0;
    virtual void destory() = 0;
    virtual void reset_parameter() = 0;
    virtual void set_telegram_chunk(int chunk) = 0;
    virtual int get_telegram_chunk() = 0;
    virtual void set_search_limit(int limit) = 0;
    virtual int get_search_limit() = 0;
    virtual void set_sequence_limit(int limit) = 0;
    virtual int get_sequence_limit() = 0;
    virtual void set_temperature(float temp) = 0;
    virtual float get_temperature() = 0;
    virtual void set_topk(int topk) = 0;
    virtual int get_topk() = 0;
    virtual void set_seed(int seed) = 0;
    virtual int get_seed() = 0;
    virtual void set_punish_value(float value) = 0;
    virtual float get_punish_value() = 0;
    virtual void set_punish_scale(float scale) = 0;
    virtual float get_punish_scale() = 0;
    virtual void set_topp(float topp) = 0;
    virtual float get_topp() = 0;
    virtual TalkerStatus add_patch_res(const char* res_path) = 0;
    virtual float get_max_response_time() = 0;
    virtual void set_max_response_time(float second) = 0;
    virtual void set_end_id(int* end_id, int len) = 0;
    virtual void set_end_str(const char* end_str) = 0;
protected:
    virtual ~tChatInst() {}
};

class TALKER_DLL tInterface {
public:
    virtual tChatInst* create_inst() = 0;
    virtual TalkerStatus load_tokenizer(const char* tokenizer_path) = 0;
    virtual TalkerStatus load_tokenizer_from_memory(const void* tokenizer_memory, int64_t size) = 0;
    virtual TalkerStatus load_from_memory(const void* config, int64_t size) = 0;
    virtual TalkerStatus load_from_file(const char* config) = 0;
    virtual TalkerStatus load_speculative_model(const char* config, int depth) = 0;
    virtual bool dongle_check_success() = 0;
    virtual int get_token_num(const char* c) = 0;
    virtual TalkerStatus ModelUpdate(const char** models, int count) = 0;
    virtual void destory() = 0;
protected:
    virtual ~tInterface() {}
};

} // namespace talker

extern "C" TALKER_DLL talker::tInterface* TalkerInitialize(const char* exe_path = 0);

typedef talker::tInterface* (*Proc_TalkerInitialize)(const char* exe_path);

#endif
