/*
 * Records a few seconds of microphone audio on its own thread, uploads it as a WAV file to the
 * music recognition service and reports the song through a ListenCallback. run drives the steps in
 * order: recordAudio fills a byte buffer, uploadAudio adds a WAV header and hands it to
 * postMultipart with a URL from ApiUrls, and parseMusicResult turns the JSON reply into a song
 * name. The AudioRecord is created in the constructor and released after recording, so each
 * instance records once. Callbacks run on this thread: onRecordStart when capture begins, then
 * onResult and onFinished.
 */
package com.quavador.service.data;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavador.log.AILog;

public class ListenSongsThread extends Thread {


    /**
     * Used as both connect and read timeout for the upload, 10 seconds.
     */
    private static int timeoutMs = 10 * 1000;
    private String logTag = "LTSProcess";

    private ListenCallback callback;
    private AudioRecord recorder;
    private Context context;
    private int sampleRate = 22050;
    private int maxBufferSize;
    /**
     * Smallest capture buffer the platform allows for this format; also the size of each read.
     */
    private int minBufferSize;
    private int channelConfig;
    private boolean useAec;
    private int recordSeconds;
    /**
     * Set before the single rebuild of the recorder, so a second failure to start returns null
     * instead of retrying again.
     */
    private boolean retried;

    public ListenSongsThread(Context context, boolean useAec, int recordTime, ListenCallback callback) {
        this.setName("listen_to_songs");
        this.context = context;
        this.useAec = useAec;
        this.recordSeconds = (recordTime >= 5 ? recordTime : 5);
        this.callback = callback;
        // AEC mode records two channels, one of which recordAudio later drops.
        this.channelConfig = (useAec ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        // Bytes for the whole duration: 22050 samples times channels times 2 bytes times seconds,
        // with recordTime raised to at least 5. Mono for 5 s gives 220500; stereo for 11 s would
        // be 970200, so it is capped at 921600.
        this.maxBufferSize = sampleRate * (1 + (useAec ? 1 : 0)) * 16 / 8 * recordSeconds;
        if (maxBufferSize > 921600) {
            maxBufferSize = 921600;
        }
        this.minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        AILog.debugText(logTag, "[LTSProcess] ========> isAEC:" + useAec + " --- recordTime:" + recordTime + " --- audioChannel:" + channelConfig + " ---maxBuffLen:" + maxBufferSize + " --- minBuffLen:" + minBufferSize);

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    }

    /**
     * Reads the first song of the music list and its first artist, returning "A的T" for artist A
     * and title T, or just T when the artist list is empty. The music value is read as text and
     * parsed again as an array. A missing key or empty array throws JSONException, which is
     * caught, so the result is whatever was built so far: a missing artists key still yields the
     * title, an empty music array yields "".
     */
    private String parseMusicResult(String result) {
        String finalResult = "";
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject == null) {
                    return "";
                }
                String musicResult = jsonObject.getString("music");
                AILog.debugText(logTag, "listen to music result:" + musicResult);
                if (!TextUtils.isEmpty(musicResult)) {
                    JSONArray musicArray = new JSONArray(musicResult);
                    if (musicArray == null || musicArray.getJSONObject(0) == null) {
                        return "";
                    }
                    finalResult = musicArray.getJSONObject(0).getString("title");
                    AILog.debugText(logTag, "listen to music name result:" + finalResult);
                    JSONArray artists = musicArray.getJSONObject(0).getJSONArray("artists");
                    if (artists == null || artists.length() <= 0) {
                        // 没有歌手信息
                    } else {
                        String singerName = artists.getJSONObject(0).getString("name");
                        finalResult = singerName + "的" + finalResult;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return finalResult;
    }

    /**
     * Builds the whole multipart body in memory before connecting: String and Integer values
     * become form fields, byte arrays become file parts whose filename equals the field name, and
     * other values are skipped. The boundary carries the current time, so it differs per call.
     * Only a 200 response is read, its non-empty lines joined without separators. Any failure is
     * logged and the text read so far, usually "", is returned.
     */
    private String postMultipart(String url, Map<String, Object> param, int timeoutMs) {
        String boundary = "*****2016.10.11.service.example.copyright." + System.currentTimeMillis() + "*****";
        String boundaryPrefix = "--" + boundary + "\r\n";
        String boundaryPostfix = "--" + boundary + "--" + "\r\n\r\n";
        String paramTemp = boundaryPrefix + "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n";
        String fileTemp = boundaryPrefix + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" + "Content-Type: application/octet-stream" + "\r\n\r\n";
        HttpURLConnection con = null;
        BufferedOutputStream bos = null;
        BufferedReader reader = null;
        ByteArrayOutputStream barr = new ByteArrayOutputStream();
        String result = "";
        try {
            Iterator<String> it = param.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object obj = param.get(key);
                if (obj instanceof String || obj instanceof Integer) {
                    String line = String.format(paramTemp, key, obj);
                    barr.write(line.getBytes());
                } else if (obj instanceof byte[]) {
                    String line = String.format(fileTemp, key, key);
                    barr.write(line.getBytes());
                    barr.write((byte[]) obj);
                    barr.write("\r\n".getBytes());
                }
            }
            // The close delimiter, with its trailing "--", ends the last part.
            barr.write(boundaryPostfix.getBytes());
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setRequestProperty("Content-type", "multipart/form-data;boundary=" + boundary);
            con.connect();
            AILog.debugText(logTag, "[postHttp] connect success");
            bos = new BufferedOutputStream(con.getOutputStream());
            bos.write(barr.toByteArray());
            bos.flush();
            AILog.debugText(logTag, "[postHttp] write post success");
            int code = con.getResponseCode();
            AILog.debugText(logTag, "[postHttp] response code:" + code);
            if (code == 200) {
                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String tmpRes = "";
                while ((tmpRes = reader.readLine()) != null) {
                    AILog.debugText(logTag, "[postHttp] result  tmpRes:" + tmpRes);
                    if (tmpRes.length() > 0) {
                        result += tmpRes;
                    }
                }
            }
        } catch (Exception e) {
            AILog.errorText(logTag, "[postHttp] error:" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (barr != null) {
                    barr.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e) {
                AILog.errorText(logTag, "[postHttp] IO error:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    private String uploadAudio(byte[] bytes) {
        // The header describes mono 16-bit PCM: the data size is the PCM length and the RIFF size
        // adds the 36 header bytes after the first 8. For 220500 bytes that is 220536, with a byte
        // rate of 44100.
        byte[] wavHead = buildWavHeader(bytes.length, bytes.length + 44 - 8, sampleRate, sampleRate * 16 / 8);
        byte[] dst = new byte[wavHead.length + bytes.length];
        System.arraycopy(wavHead, 0, dst, 0, wavHead.length);
        System.arraycopy(bytes, 0, dst, wavHead.length, bytes.length);

        Map<String, Object> params = new HashMap<String, Object>();
        // The key serves as both the form field name and the uploaded filename.
        params.put("audio.wav", dst);
        // MUSIC_RECOGNITION adds no key to param, so passing "" leaves only the path and auth
        // query.
        String purl = ApiUrls.buildServiceUrl(context, ApiUrls.MUSIC_RECOGNITION, "");
        AILog.debugText(logTag, "[uploadAudioData] url:" + purl);
        return postMultipart(purl, params, timeoutMs);
    }

    /**
     * Blocks until the byte budget is reached or a read returns nothing. If the recorder does not
     * reach the recording state, it is rebuilt and tried once more; if that fails too (microphone
     * busy or not permitted), null is returned.
     */
    private byte[] recordAudio() {
        recorder.startRecording();
        AILog.debugText(logTag, "[startRecording] RecordingState:" + recorder.getRecordingState());
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            if (callback != null) {
                callback.onRecordStart();
            }
            byte[] srcData = new byte[]{};
            byte[] readData = new byte[minBufferSize];
            int readLen;
            AILog.debugText(logTag, "audio record begin");
            // The read happens before the size check, so the chunk read once the budget is met is
            // dropped; unless a read returns nothing first, the result ends between maxBufferSize
            // and maxBufferSize + minBufferSize - 1 bytes. Each pass copies the whole buffer into
            // a larger array.
            while ((readLen = recorder.read(readData, 0, minBufferSize)) > 0 && srcData.length < maxBufferSize) {
                byte[] tempData = new byte[srcData.length + readLen];
                System.arraycopy(srcData, 0, tempData, 0, srcData.length);
                System.arraycopy(readData, 0, tempData, srcData.length, readLen);
                srcData = tempData;
            }
            AILog.debugText(logTag, "audio record end readLen:" + srcData.length);
            // Releasing and nulling the recorder here means recordAudio cannot be called again on
            // this instance.
            recorder.stop();
            recorder.release();
            recorder = null;

            //如果是通道数stereo，剔除ref数据
            if (useAec) {
                // Stereo frames are 4 bytes holding two 16-bit samples; the first 2 bytes of each
                // are kept, halving the length, so 882000 bytes become 441000.
                byte[] aecSrcData = new byte[srcData.length / 2];
                int monoIndex = 0;
                for (int i = 0; i < srcData.length; i += 4) {
                    System.arraycopy(srcData, i, aecSrcData, monoIndex, 2);
                    monoIndex += 2;
                }
                srcData = aecSrcData;
            }
            return srcData;
        } else {
            recorder.stop();
            recorder.release();
            recorder = null;
            if (retried) {
                return null;
            }
            // retried is set before the recursive call, so a failure there ends at the null return
            // above.
            retried = true;
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            return recordAudio();
        }
    }


    /**
     * Returns the 44-byte little-endian WAV header; channel count 1, block align 2 and 16 bits are
     * fixed, matching the mono data recordAudio returns, including after the AEC channel is
     * dropped. Each 32-bit field is split into bytes, lowest first.
     */
    private byte[] buildWavHeader(long pcmAudioByteCount, long pcmHeaderLen, long sampleRate, long bytesPerSecond) {
        return new byte[]
                {
                        // RIFF header
                        'R', 'I', 'F', 'F', // ChunkID
                        (byte) (pcmHeaderLen & 0xff), // ChunkSize
                        (byte) ((pcmHeaderLen >> 8) & 0xff),
                        (byte) ((pcmHeaderLen >> 16) & 0xff),
                        (byte) ((pcmHeaderLen >> 24) & 0xff),
                        'W', 'A', 'V', 'E', // Format
                        // fmt subchunk
                        'f', 'm', 't', ' ', // Subchunk1ID
                        16, 0, 0, 0, // Subchunk1Size
                        1, 0, // AudioFormat
                        1, 0, // NumChannels
                        (byte) (sampleRate & 0xff), // SampleRate
                        (byte) ((sampleRate >> 8) & 0xff),
                        (byte) ((sampleRate >> 16) & 0xff),
                        (byte) ((sampleRate >> 24) & 0xff),
                        (byte) (bytesPerSecond & 0xff), // ByteRate
                        (byte) ((bytesPerSecond >> 8) & 0xff),
                        (byte) ((bytesPerSecond >> 16) & 0xff),
                        (byte) ((bytesPerSecond >> 24) & 0xff),
                        2, 0, // BlockAlign
                        16, 0, // BitsPerSample
                        // data subchunk
                        'd', 'a', 't', 'a', // Subchunk2ID "data"
                        (byte) (pcmAudioByteCount & 0xff), // Subchunk2Size
                        (byte) ((pcmAudioByteCount >> 8) & 0xff),
                        (byte) ((pcmAudioByteCount >> 16) & 0xff),
                        (byte) ((pcmAudioByteCount >> 24) & 0xff)
                };
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because no Runnable was given to the constructor.
        super.run();
        byte[] audioData = recordAudio();
        // Nothing recorded: nothing is uploaded and the error branch below reports -1.
        String resultStr = audioData != null ? uploadAudio(audioData) : "";
        AILog.debugText(logTag, "listen to songs http result:" + resultStr);

        // errId 0 means success, and data is parsed into a song name; any other errId is passed on
        // with an empty name. Malformed JSON, or a missing errId, data or error key, reports -1,
        // so a failed reply without error reports -1 rather than its errId.
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                JSONObject jsonObject = new JSONObject(resultStr);
                if (jsonObject == null) {
                    return;
                }
                int errId = jsonObject.getInt("errId");
                if (errId == 0) {
                    // 识别成功
                    AILog.errorText(logTag, "listen to songs is success");
                    if (callback != null) {
                        callback.onResult(errId, parseMusicResult(jsonObject.getString("data")));
                    }
                } else {
                    // 识别失败
                    AILog.errorText(logTag, "listen to songs result fail errorCode:" + errId + " --- errorMsg:" + jsonObject.getString("error"));
                    if (callback != null) {
                        callback.onResult(errId, "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AILog.errorText(logTag, "listen to songs parser result error");
                if (callback != null) {
                    callback.onResult(-1, "");
                }
            }
        } else {
            AILog.errorText(logTag, "listen to songs error.");
            if (callback != null) {
                callback.onResult(-1, "");
            }
        }
        // onFinished follows every outcome above, after onResult.
        if (callback != null) {
            callback.onFinished();
        }
    }
}
