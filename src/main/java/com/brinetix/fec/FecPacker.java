/*
 * Wraps the fpacker native FEC packer. The constructor clamps its two parameters, registers a
 * 2048-byte direct buffer with native code and only then initialises the packer. Frames go in
 * through nativeFecPackerWriteFrame, and native code calls the static onFecPackerDataUnit with
 * each unit's length; that method copies the bytes out for the single registered callback. The
 * buffer, the array and the callback are static, so every instance shares them.
 */
package com.brinetix.fec;

import java.nio.ByteBuffer;

/**
 * FEC 打包的 native 封装，native 层通过 onFecPackerDataUnit 回调输出数据单元
 */
public class FecPacker {
    public static String TAG = "FecPacker";
    public static final int BUFFER_SIZE = 2048;



    public static ByteBuffer  buffer;
    public static byte[] data;
    public static DataUnitCallback onDataUnitCallback;

    public FecPacker(int d,int p)
    {
        int n = 4;
        int k = 16;


        // d ends in [4, 16] and p ends in [2, d]; for example d=20, p=30 becomes d=16, p=16, and
        // d=3, p=1 becomes d=4, p=2.
        if (d < n) d = n;
        if (d > k) d = k;

        if (p > d) p = d;
        if (p < 2) p = 2;

        String versionInfo = "getNativeVersion:"+getNativeVersion();

        buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        nativeSetPackerDataUnitBuffer(buffer,BUFFER_SIZE);
        data = new byte[1024];
        nativeFecPackerInit(d,p,0);

    }
    public void Destroy()
    {
        nativeFecPackerUninit();
        buffer = null;
        data = null;

    }

    public static void setOnDataUnitCallback(DataUnitCallback onDataUnitCallback) {
        FecPacker.onDataUnitCallback = onDataUnitCallback;
    }


    //声明方法
    public native String getNativeVersion();



    private native int nativeFecPackerInit(int d, int p, int cost);
    private native int nativeFecPackerUninit();
    public native int nativeFecPackerWriteFrame(int k, byte[] frame, int frameSize) ;


    public native void nativeSetPackerDataUnitBuffer(Object buffer, int bufferSize) ;

    static {
        System.loadLibrary("fpacker");
    }

    public static void onFecPackerDataUnit(int size){
        // Rewinding makes each unit read from offset 0; size must not exceed the 1024 bytes of
        // data.
        buffer.rewind();
        buffer.get(data,0,size);
        if(onDataUnitCallback != null){
            onDataUnitCallback.onDataUnit(data,size);
        }
    }

    public interface DataUnitCallback {
        void onDataUnit(byte[] data, int size);
    }

}
