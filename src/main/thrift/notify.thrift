namespace java com.valtaren.notify.service.rpc

service Notify {
    void send(1: string touid, 2: binary noticebb),
    void sendSimple(1: string text)
}
