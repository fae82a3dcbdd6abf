#!/usr/bin/env python3
# Stand-in for the proxy core (xray), which cannot be had here. It takes the arguments VlessEngine
# passes ("run -c <config.json>"), opens every SOCKS inbound of that config and, for each CONNECT,
# first dials the route's first hop (the outbound's server, or the carrier its dialerProxy names):
# a hop that does not accept fails the connection, as a dead server or carrier would. Then it relays
# directly to the destination (no VLESS, no carrier), logging like the core does.
# A run installs it as <nativeLibraryDir>/libxray.so. XRAY_STANDIN_HOSTS may name a hosts file
# whose names it resolves before asking the system.
import json
import os
import signal
import socket
import struct
import sys
import threading
import time


def log(level, msg):
    stamp = time.strftime("%Y/%m/%d %H:%M:%S")
    print(f"{stamp} [{level}] {msg}", flush=True)


def load_hosts():
    hosts = {}
    path = os.environ.get("XRAY_STANDIN_HOSTS", "")
    if path and os.path.isfile(path):
        with open(path) as f:
            for line in f:
                parts = line.split("#", 1)[0].split()
                for name in parts[1:]:
                    hosts[name.lower()] = parts[0]
    return hosts


HOSTS = load_hosts()


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


def pump(src, dst):
    try:
        while True:
            data = src.recv(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    finally:
        # Half-close: the other direction keeps flowing until its own end.
        try:
            dst.shutdown(socket.SHUT_WR)
        except OSError:
            pass


def reply(client, code):
    client.sendall(struct.pack("!BBBB", 5, code, 0, 1) + socket.inet_aton("0.0.0.0") + struct.pack("!H", 0))


def first_hop(config, out_tag):
    """(address, port) of the server the route dials first; None for a route with no server (freedom)."""
    outbounds = {o.get("tag"): o for o in config.get("outbounds", [])}
    hop, tag, seen = None, out_tag, set()
    while tag in outbounds and tag not in seen:
        seen.add(tag)
        o = outbounds[tag]
        settings = o.get("settings", {})
        servers = settings.get("vnext") or settings.get("servers") or []
        if o.get("protocol") in ("vless", "hysteria2") and servers:
            hop = (servers[0]["address"], int(servers[0]["port"]))
        tag = o.get("streamSettings", {}).get("sockopt", {}).get("dialerProxy")
    return hop


def handle(client, in_tag, out_tag, hop):
    upstream = None
    try:
        ver, nmethods = read_exact(client, 2)
        read_exact(client, nmethods)
        if ver != 5:
            return
        client.sendall(b"\x05\x00")
        ver, cmd, _, atyp = read_exact(client, 4)
        if atyp == 1:
            host = socket.inet_ntoa(read_exact(client, 4))
        elif atyp == 3:
            host = read_exact(client, read_exact(client, 1)[0]).decode()
        elif atyp == 4:
            host = socket.inet_ntop(socket.AF_INET6, read_exact(client, 16))
        else:
            reply(client, 8)
            return
        port = struct.unpack("!H", read_exact(client, 2))[0]
        if cmd != 1:
            log("Warning", f"proxy/socks: unsupported command {cmd} [{in_tag}]")
            reply(client, 7)
            return
        log("Info", f"proxy/socks: TCP Connect request to tcp:{host}:{port} [{in_tag} -> {out_tag}]")
        if hop is not None:
            try:
                socket.create_connection((HOSTS.get(hop[0].lower(), hop[0]), hop[1]), timeout=5).close()
            except OSError as e:
                log("Warning", f"app/proxyman/outbound: failed to process outbound traffic > proxy/vless/outbound: failed to find an available destination > dial tcp {hop[0]}:{hop[1]}: {e}")
                reply(client, 5 if isinstance(e, ConnectionRefusedError) else 4)
                return
        address = HOSTS.get(host.lower(), host)
        try:
            log("Info", f"proxy/freedom: dialing TCP to tcp:{host}:{port}")
            upstream = socket.create_connection((address, port), timeout=10)
            upstream.settimeout(None)
        except OSError as e:
            log("Warning", f"app/proxyman/outbound: failed to process outbound traffic > proxy/freedom: failed to open connection to tcp:{host}:{port} > {e}")
            reply(client, 5 if isinstance(e, ConnectionRefusedError) else 4)
            return
        reply(client, 0)
        t = threading.Thread(target=pump, args=(upstream, client), daemon=True)
        t.start()
        pump(client, upstream)
        t.join()
    except (OSError, ConnectionError, ValueError):
        pass
    finally:
        for s in (client, upstream):
            if s is not None:
                try:
                    s.close()
                except OSError:
                    pass


def serve(listener, in_tag, out_tag, hop):
    while True:
        try:
            client, _ = listener.accept()
        except OSError:
            return
        threading.Thread(target=handle, args=(client, in_tag, out_tag, hop), daemon=True).start()


def outbound_for(config, in_tag):
    for rule in config.get("routing", {}).get("rules", []):
        if in_tag in rule.get("inboundTag", []):
            return rule.get("outboundTag", "direct")
    outbounds = config.get("outbounds", [])
    return outbounds[0].get("tag", "direct") if outbounds else "direct"


def main():
    args = sys.argv[1:]
    if "-c" not in args:
        print("usage: xray run -c config.json", file=sys.stderr)
        return 2
    path = args[args.index("-c") + 1]
    log("Info", f"infra/conf/serial: Reading config: {path}")
    with open(path) as f:
        config = json.load(f)
    listeners = []
    for inbound in config.get("inbounds", []):
        if inbound.get("protocol") != "socks":
            continue
        tag = inbound.get("tag", "socks")
        listen = inbound.get("listen", "127.0.0.1")
        s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        try:
            s.bind((listen, inbound["port"]))
        except OSError as e:
            log("Error", f"app/proxyman/inbound: failed to listen TCP on {inbound['port']} > {e}")
            return 23
        s.listen(128)
        listeners.append(s)
        out_tag = outbound_for(config, tag)
        threading.Thread(target=serve, args=(s, tag, out_tag, first_hop(config, out_tag)), daemon=True).start()
    print("Xray 1.8.24 (stand-in) Custom (go1.22 linux/amd64)", flush=True)
    log("Warning", "core: Xray 1.8.24 started")
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    while not stop.wait(0.5):
        pass
    for s in listeners:
        s.close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
