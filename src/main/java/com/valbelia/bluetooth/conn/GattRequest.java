/*
 * Describes one outgoing GATT command: the packet to send, whether a reply is expected, its
 * timeouts, its retry limit, its callback and the reply packets gathered so far. Both the builder
 * and the constructor chain end in the five-argument BasePacket constructor, which fills in the
 * defaults. The public state field and recordPacket feed isComplete, which decides when the
 * request is done. The package-private notify methods then report the result, the collected
 * packets or a failure to the callback. The retry counter lives here and changes only through
 * incrementRetries and resetRetries.
 */
package com.valbelia.bluetooth.conn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valbelia.bluetooth.pkt.BasePacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * GATT: 客户端请求
 *
 */

public class GattRequest
{
    // region Private members

    private static final int DEFAULT_RETRY_COUNT = 2;
    /**
     * Used when neither the caller nor the packet supplies a timeout.
     */
    private static final long DEFAULT_TIMEOUT = 3000L;
    private static final long DEFAULT_SHORT_TIMEOUT = 2000L;

    @NonNull
    private final BasePacket packet;

    private final boolean expectResponse;

    final long timeoutMs;

    final long shortTimeoutMs;

    private Callback callback;

    private final int maxRetries;

    /**
     * True while more reply packets are expected. It starts equal to expectResponse, so a request
     * with no expected reply never starts out waiting.
     */
    private boolean waiting;

    /**
     * Reply packets in arrival order; getPackets returns this list itself, not a copy.
     */
    private final List<BasePacket> packets = new ArrayList<>();

    /**
     * Optional extra action attached through setCompletion; it is only stored and returned here.
     */
    private Runnable completion;

    // endregion

    public static class GattRequestBuilder
    {
        private BasePacket packet;
        private boolean expectResponse;
        /**
         * Timeout and retries stay null unless set, so build lets the constructor choose the
         * packet's value or the default.
         */
        private Long timeout;
        private Integer retries;
        private Callback callback;

        public GattRequestBuilder(FunDoPacket.Builder builder)
        {
            this.packet = builder.build();
            this.expectResponse = true;
        }

        public GattRequestBuilder(FunDoPacket packet)
        {
            this.packet = packet;
            this.expectResponse = true;
        }

        /**
         * For a plain BasePacket, expectResponse stays false unless the packet is a FunDoPacket or
         * setExpectResponse is called.
         */
        public GattRequestBuilder(BasePacket packet)
        {
            this.packet = packet;
            if (this.packet instanceof FunDoPacket)
            {
                this.expectResponse = true;
            }
        }

        /**
         * Parses the raw bytes with PacketEncoder.parse, then applies the same FunDoPacket rule as
         * the BasePacket constructor.
         */
        public GattRequestBuilder(byte[] data)
        {
            this.packet = BasePacket.PacketEncoder.parse(data);
            if (this.packet instanceof FunDoPacket)
            {
                this.expectResponse = true;
            }
        }

        public GattRequestBuilder setExpectResponse(boolean expectResponse)
        {
            this.expectResponse = expectResponse;
            return this;
        }

        public GattRequestBuilder setTimeout(Long timeout)
        {
            this.timeout = timeout;
            return this;
        }

        public GattRequestBuilder setRetries(Integer retries)
        {
            this.retries = retries;
            return this;
        }

        public GattRequestBuilder setCallback(Callback callback)
        {
            this.callback = callback;
            return this;
        }

        public GattRequestBuilder setCallback(GattRequestCallback callback)
        {
            this.callback = callback;
            return this;
        }

        public GattRequest build()
        {
            return new GattRequest(packet, expectResponse, timeout, retries, callback);
        }
    }

    public static GattRequestBuilder builder(FunDoPacket.Builder builder)
    {
        return new GattRequestBuilder(builder);
    }

    public static GattRequestBuilder builder(FunDoPacket packet)
    {
        return new GattRequestBuilder(packet);
    }

    public static GattRequestBuilder builder(BasePacket packet)
    {
        return new GattRequestBuilder(packet);
    }

    public static GattRequestBuilder builder(byte[] data)
    {
        return new GattRequestBuilder(data);
    }

    // region Constructors

    /**
     * 自定义数据
     */
    public GattRequest(@NonNull byte[] data, boolean expectResponse, @Nullable Callback callback)
    {
        this(data, expectResponse, null, callback);
    }

    /**
     * 自定义数据，带超时时间
     */
    public GattRequest(@NonNull byte[] data, boolean expectResponse, @Nullable Long timeoutMs, @Nullable Callback callback)
    {
        this(data, expectResponse, timeoutMs, null, callback);
    }

    /**
     * FunDo packet，有回复
     */
    public GattRequest(@NonNull FunDoPacket.Builder packet, @Nullable Callback callback)
    {
        this(packet, true, callback);
    }

    /**
     * FunDo packet
     */
    public GattRequest(@NonNull FunDoPacket.Builder packet, boolean expectResponse, @Nullable Callback callback)
    {
        this(packet, expectResponse, null, callback);
    }

    /**
     * FunDo packet，带超时时间
     */
    public GattRequest(@NonNull FunDoPacket.Builder packet, boolean expectResponse, @Nullable Long timeoutMs, @Nullable Callback callback)
    {
        this(packet.build(), expectResponse, timeoutMs, callback);
    }

    /**
     * FunDo packet，有回复
     */
    public GattRequest(@NonNull FunDoPacket packet, @Nullable Callback callback)
    {
        this(packet, true, callback);
    }

    public GattRequest(@NonNull BasePacket packet, boolean expectResponse, @Nullable Callback callback)
    {
        this(packet, expectResponse, null, callback);
    }

    public GattRequest(@NonNull BasePacket packet, boolean expectResponse, @Nullable Long timeoutMs, @Nullable Callback callback)
    {
        this(packet, expectResponse, timeoutMs, null, callback);
    }

    /**
     * 自定义数据，带超时时间，带重试次数
     */
    public GattRequest(@NonNull byte[] data, boolean expectResponse, @Nullable Long timeoutMs, @Nullable Integer retries, @Nullable Callback callback)
    {
        this(BasePacket.PacketEncoder.parse(data), expectResponse, timeoutMs, retries, callback);
    }

    /**
     * FunDo packet，带超时时间，带重试次数
     */
    public GattRequest(@NonNull FunDoPacket.Builder packet, boolean expectResponse, @Nullable Long timeoutMs, @Nullable Integer retries, @Nullable Callback callback)
    {
        this(packet.build(), expectResponse, timeoutMs, retries, callback);
    }

    /**
     * 基本，完整的命令
     */
    public GattRequest(@NonNull BasePacket packet, boolean expectResponse, @Nullable Long timeoutMs, @Nullable Integer retries, @Nullable Callback callback)
    {
        this.packet = packet;
        this.expectResponse = expectResponse;
        this.shortTimeoutMs = DEFAULT_SHORT_TIMEOUT;
        // Timeout resolution order is the explicit argument, then the packet's own timeout, then
        // DEFAULT_TIMEOUT; for example, a null argument and a null packet timeout give 3000 ms.
        if (timeoutMs == null)
        {
            timeoutMs = this.packet.getTimeout();
        }
        if (timeoutMs == null)
        {
            timeoutMs = DEFAULT_TIMEOUT;
        }
        this.timeoutMs = timeoutMs;
        this.waiting = this.expectResponse;
        this.callback = callback;
        // A null retries argument gives 2; an explicit 0 is kept as 0.
        this.maxRetries = retries == null ? DEFAULT_RETRY_COUNT : retries;
    }

    // endregion

    // region Getters & Setters

    public boolean expectsResponse()
    {
        return expectResponse;
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public Callback getCallback()
    {
        return callback;
    }

    public void setCallback(GattRequestCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the same callback as getCallback.
     */
    public Callback getListener()
    {
        return callback;
    }

    @NonNull
    public BasePacket getPacket()
    {
        return packet;
    }

    @NonNull
    public byte[] getPayload()
    {
        return packet.toBytes();
    }

    public void setCompletion(Runnable callback)
    {
        completion = callback;
    }

    public Runnable getCompletion()
    {
        return completion;
    }
    // endregion

    public enum RequestState
    {
        INIT,
        SENT,
        END
    }

    /**
     * isComplete compares ordinals, so INIT, SENT and END must stay in that order; END also counts
     * as sent.
     */
    public RequestState state = RequestState.INIT;

    public void resetRetries()
    {
        retryCount = 0;
    }

    /**
     * Pre-increments, so the first call returns 1; any nonzero count makes notifyResult report the
     * result as retried.
     */
    public int incrementRetries()
    {
        return ++retryCount;
    }

    private int retryCount;


    public int getMaxRetries()
    {
        return maxRetries;
    }

    /**
     * 需要回复时，检查收到的包是否属于本请求
     */
    public boolean matches(@NonNull BasePacket packet)
    {
        // Always false when no reply is expected, so such a request never claims an incoming
        // packet.
        return expectResponse && this.packet.matches(packet);
    }

    /**
     * Each packet overwrites waiting with its hasMore flag, so the last packet recorded decides
     * whether more are awaited.
     */
    public void recordPacket(@NonNull BasePacket packet)
    {
        waiting = packet.hasMore();
        packets.add(packet);
    }

    public boolean isComplete()
    {
        // A request whose packet has a response completes once no more packets are awaited; in
        // every other case, completion only needs the state to have reached SENT or END.
        if (expectResponse)
        {
            if (packet.hasResponse())
            {
                return !waiting;
            }
            else
            {
                return state.ordinal() >= RequestState.SENT.ordinal();
            }
        }
        else
        {
            return state.ordinal() >= RequestState.SENT.ordinal();
        }
    }

    @NonNull
    public List<BasePacket> getPackets()
    {
        return packets;
    }

    // region 内部使用

    void notifyResult(GattConnection connection)
    {
        if (callback != null)
        {
            // isRetried is true once incrementRetries has run since the last reset; for example,
            // the count is 1 after one retry.
            callback.onResult(connection, this, retryCount != 0);
        }
    }

    void notifyPackets(GattConnection connection)
    {
        if (callback != null)
        {
            callback.onPackets(connection, this, packets);
        }
    }

    void notifyError(GattConnection connection, Throwable e)
    {
        if (callback != null)
        {
            callback.onFailure(connection, this, e);
        }
    }
    // endregion

    public interface Callback
    {
        void onResult(GattConnection connection, GattRequest request, boolean isRetried);

        void onPackets(GattConnection connection, GattRequest request, List<BasePacket> packets);

        void onFailure(GattConnection connection, GattRequest request, Throwable e);
    }

    /**
     * Adapter with empty bodies, so a subclass overrides only the events it needs; both
     * setCallback overloads accept it.
     */
    public abstract static class GattRequestCallback implements Callback
    {
        @Override
        public void onResult(GattConnection connection, GattRequest request, boolean isRetried)
        {

        }

        @Override
        public void onPackets(GattConnection connection, GattRequest request, List<BasePacket> packets)
        {

        }

        @Override
        public void onFailure(GattConnection connection, GattRequest request, Throwable e)
        {

        }
    }
}
