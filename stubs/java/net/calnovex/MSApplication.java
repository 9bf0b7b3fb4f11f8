package net.calnovex;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 宿主平台的替身（stubs/）：宿主的启动类，扫描 net.calnovex 下的组件和 DAO
 */
@SpringBootApplication
@MapperScan(basePackages = "net.calnovex.**.dao")
public class MSApplication {

    public static void main(String[] args) {
        SpringApplication.run(MSApplication.class, args);
    }
}
