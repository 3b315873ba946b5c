/*
 * Part of the plain stand-in for the maker's native libraries (see README): the output that the
 * stand-in encoder writes instead of encoded video. A file or a TCP connection (rtmp:// and
 * rtsp:// addresses: host and port of the address) receives records of
 *   4-byte tag, 4-byte little-endian payload length, payload
 * with tags PARM (text "key=value" lines of the parameters), AUDI (16-bit samples) and VFRM
 * (8-byte timestamp, 4-byte texture id, 16 floats of the texture matrix).
 */
#ifndef RDOUT_H
#define RDOUT_H

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* Native error codes: -(line << 16 | number); Recorder's error table maps the number. */
#define RD_ERR(no) (-((((__LINE__) & 0x7fff) << 16) | (no)))
#define RD_CONNECT_FAILED 2
#define RD_PUSH_FAILED 3
#define RD_VIDEO_ENCODE_FAILED 8
#define RD_INVALID_PARAM 14

typedef struct {
    int fd;
    int is_socket;
} rd_out;

static int rd_is_stream_url(const char *url) {
    return strncmp(url, "rtmp://", 7) == 0 || strncmp(url, "rtsp://", 7) == 0;
}

/* Opens a file path or connects to an rtmp:// or rtsp:// address; returns 0 or an error code. */
static int rd_out_open(rd_out *out, const char *url) {
    out->fd = -1;
    out->is_socket = rd_is_stream_url(url);
    if (!out->is_socket) {
        out->fd = open(url, O_WRONLY | O_CREAT | O_TRUNC, 0644);
        return out->fd < 0 ? RD_ERR(RD_INVALID_PARAM) : 0;
    }
    char host[256];
    const char *start = url + 7;
    size_t len = strcspn(start, ":/");
    if (len == 0 || len >= sizeof(host)) {
        return RD_ERR(RD_INVALID_PARAM);
    }
    memcpy(host, start, len);
    host[len] = 0;
    char port[16];
    if (start[len] == ':') {
        size_t plen = strcspn(start + len + 1, "/");
        if (plen == 0 || plen >= sizeof(port)) {
            return RD_ERR(RD_INVALID_PARAM);
        }
        memcpy(port, start + len + 1, plen);
        port[plen] = 0;
    } else {
        strcpy(port, url[3] == 'p' ? "1935" : "554");
    }
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        return RD_ERR(RD_CONNECT_FAILED);
    }
    for (struct addrinfo *ai = res; ai != NULL && out->fd < 0; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
        out->fd = fd;
    }
    freeaddrinfo(res);
    return out->fd < 0 ? RD_ERR(RD_CONNECT_FAILED) : 0;
}

static int rd_write_all(rd_out *out, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = out->is_socket ? send(out->fd, p, len, MSG_NOSIGNAL) : write(out->fd, p, len);
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Writes one record; returns 0 or the error code of a failed write. */
static int rd_out_record(rd_out *out, const char tag[4], const void *payload, uint32_t len) {
    if (out->fd < 0) {
        return RD_ERR(RD_INVALID_PARAM);
    }
    unsigned char header[8];
    memcpy(header, tag, 4);
    for (int i = 0; i < 4; i++) {
        header[4 + i] = (unsigned char) (len >> (8 * i));
    }
    if (rd_write_all(out, header, 8) != 0 || rd_write_all(out, payload, len) != 0) {
        return out->is_socket ? RD_ERR(RD_PUSH_FAILED) : RD_ERR(RD_VIDEO_ENCODE_FAILED);
    }
    return 0;
}

static int rd_out_frame(rd_out *out, int64_t timestamp, int32_t texture, const float *matrix) {
    unsigned char payload[8 + 4 + 64];
    memcpy(payload, &timestamp, 8);
    memcpy(payload + 8, &texture, 4);
    if (matrix != NULL) {
        memcpy(payload + 12, matrix, 64);
    } else {
        memset(payload + 12, 0, 64);
    }
    return rd_out_record(out, "VFRM", payload, sizeof(payload));
}

static void rd_out_close(rd_out *out) {
    if (out->fd >= 0) {
        close(out->fd);
        out->fd = -1;
    }
}

#endif
