/*
 * Stand-in for the messaging server that the MIDlet's session talks to (the real one cannot be
 * had here). Run: java -cp target/test-classes MessageServer PORT
 * It listens on 127.0.0.1, reads each client's 4-byte id, relays a message (77) to the other
 * clients with the sender's id and answers the sender with a status (83, status 1), tells the
 * others (76) when a client goes, prints every frame it gets, and sends each line typed on its
 * standard input to every client as a message from id 0.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class MessageServer {
    private static final List<Client> clients = new ArrayList<Client>();

    private static final class Client extends Thread {
        private final Socket socket;
        private final DataOutputStream out;
        private int id;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void frame(int type, byte[] body) {
            try {
                out.writeByte(type);
                out.writeShort(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                System.out.println("client " + id + ": " + e);
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                id = in.readInt();
                System.out.println("client " + id + " connected");
                synchronized (clients) {
                    clients.add(this);
                }
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
                    if (type == 77) {
                        short messageId = b.readShort();
                        String text = b.readUTF();
                        System.out.println("client " + id + " frame 77 #" + messageId + ": " + text);
                        broadcast(this, 77, message(id, text));
                        frame(83, new byte[] { (byte) (messageId >> 8), (byte) messageId, 1 });
                    } else if (type == 71) {
                        System.out.println("client " + id + " frame 71 log: " + b.readUTF());
                    } else {
                        System.out.println("client " + id + " frame " + type + " (" + body.length + " bytes)");
                    }
                }
            } catch (IOException e) {
                System.out.println("client " + id + " gone");
            }
            synchronized (clients) {
                clients.remove(this);
            }
            broadcast(this, 76, new byte[] { (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0 });
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static byte[] message(int from, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(from);
        out.writeUTF(text);
        return bytes.toByteArray();
    }

    static void broadcast(Client from, int type, byte[] body) {
        List<Client> to;
        synchronized (clients) {
            to = new ArrayList<Client>(clients);
        }
        for (Client client : to) {
            if (client != from) {
                client.frame(type, body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        Thread console = new Thread() {
            public void run() {
                try {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = lines.readLine()) != null;) {
                        broadcast(null, 77, message(0, line));
                    }
                } catch (IOException e) {
                }
            }
        };
        console.setDaemon(true);
        console.start();
        while (true) {
            new Client(server.accept()).start();
        }
    }
}
