// Stand-in for the device's part of ParcelFileDescriptor.fromSocket/fromDatagramSocket, which
// Robolectric's host lacks for JDK sockets. As on a device, the descriptor given back stands for
// the socket, and closing it leaves the socket itself open. Other calls stay Robolectric's.
package stubs.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.channels.Channel;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private FileDescriptor socketFd;
    private boolean socketClosed;

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) {
        return wrap(socket.getChannel());
    }

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) {
        return wrap(socket.getChannel());
    }

    private static ParcelFileDescriptor wrap(Channel channel) {
        try {
            // sun.nio.ch.SelChImpl.getFD() is the JDK channel's own descriptor.
            FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel);
            ParcelFileDescriptor pfd = new ParcelFileDescriptor(new FileDescriptor()); // unused, never valid
            ShadowSocketParcelFileDescriptor shadow = Shadow.extract(pfd);
            shadow.socketFd = fd;
            return pfd;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no descriptor for " + channel, e);
        }
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        if (socketFd == null) {
            return super.getFileDescriptor();
        }
        if (socketClosed) {
            throw new IllegalStateException("Already closed");
        }
        return socketFd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        // The real object holds only an unused descriptor, so the socket stays open.
        socketClosed = socketFd != null;
        super.close();
    }
}
